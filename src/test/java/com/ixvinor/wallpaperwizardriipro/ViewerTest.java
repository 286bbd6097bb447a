/*
 * Seeds small single-colour PNGs in DCIM/Camera on the fake external storage and starts the
 * viewer. The images are listed through the MediaStore provider or, with useMediastore off, by a
 * folder walk. Tests then drive the viewer through the static views MainView.iv, MainView.rl and
 * ActivityImageViewer.littleImageGallery. Outcomes are read from shadows: toasts, started intents,
 * dialogs, prefs and the WallpaperManager. image records each file's colour in colours, so
 * assertShows can tell which file is on screen from one pixel. Static state is reset before every
 * test because these fields outlive an activity.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixvinor.TestSupport;
import com.ixvinor.colorpicker.ColorPickerDialog;
import com.ixvinor.colorpicker.ColorPickerPanelView;
import com.ixvinor.dialog.DialogSetWallpaper;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The main viewer: start, opening images, browsing, image options, background colour, menus. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
	/**
	 * Prefix of the app's broadcast actions, completed here with SET_SCROLL or SET_NOSCROLL.
	 */
	private static final String ACTION = "com.ixvinor.wallpaperwizardriipro.action.";
	/**
	 * Colour of each image by file name, filled by image and read by assertShows; names must be
	 * unique within a test.
	 */
	private final Map<String, Integer> colours = new HashMap<String, Integer>();
	private File camera;
	private ActivityImageViewer viewer;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		// Only a path is built here; nothing is created.
		camera = new File(TestSupport.ext(), "DCIM/Camera");
	}

	private File image(File dir, String name, int colour) throws Exception {
		colours.put(name, colour);
		// Every image is 40x30 and filled with a single colour.
		return TestSupport.image(dir, name, 40, 30, colour);
	}

	/** Folder walk over a.png, b.png and c.png in DCIM/Camera. */
	private void startWithThree() throws Exception {
		// With the MediaStore off the viewer walks folders, so no provider is registered.
		TestSupport.prefs().edit().putBoolean("useMediastore", false).commit();
		image(camera, "a.png", Color.RED);
		image(camera, "b.png", Color.GREEN);
		image(camera, "c.png", Color.BLUE);
		viewer = TestSupport.startViewer();
	}

	private void assertShows(String name, String folder) {
		assertEquals(name, String.valueOf(viewer.getSupportActionBar().getTitle()));
		assertEquals(folder, String.valueOf(viewer.getSupportActionBar().getSubtitle()));
		Bitmap shown = ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap();
		// Pixel (0,0) is enough because each image is one colour; the unboxing cast throws a
		// NullPointerException if name never went through image.
		assertEquals((int) colours.get(name), shown.getPixel(0, 0));
	}

	private void assertShowsCurrent() {
		// The folder is fixed to Camera, so this fits only images under DCIM/Camera.
		assertShows(MainView.currentImages.get(MainView.currentImageIndex).getFilename(), "Camera");
	}

	private static boolean showsNoFile() {
		// The no-file placeholder is recognised by the resource id its drawable was made from.
		return shadowOf(MainView.iv.getDrawable()).getCreatedFromResId() == R.drawable.nofile;
	}

	private static String target(Intent intent) {
		// Resolves an explicit or implicit intent, with no flags, to the class that would handle
		// it.
		return RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name;
	}

	private static void touch(View view, int action, long time, float x, float y) {
		// Down time and meta state are left at 0.
		view.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	private static void fling(float from, float to) {
		long t = SystemClock.uptimeMillis();
		// Sends DOWN, two MOVEs and UP 10 ms apart, with x stepping in thirds at a fixed y of 200;
		// fling(200, 50) gives x = 200, 150, 100, 50.
		for (int i = 0; i <= 3; i++) {
			touch(MainView.iv, i == 0 ? MotionEvent.ACTION_DOWN : i == 3 ? MotionEvent.ACTION_UP
					: MotionEvent.ACTION_MOVE, t + 10 * i, from + (to - from) * i / 3, 200);
		}
	}

	private AlertDialog longPress() {
		// A long press on the image opens an alert list, taken as the latest alert dialog.
		MainView.iv.performLongClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Long press, Options, then the given button of the Options dialog. */
	private void option(int button) {
		// Item 1 of the long-press list is Options.
		shadowOf(longPress()).clickOnItem(1);
		ShadowDialog.getLatestDialog().findViewById(button).performClick();
		// Idling runs anything the button posted before the caller checks.
		TestSupport.idle();
	}

	private void enter(EditText field, String text) {
		field.setText(text);
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void startShowsFirstImageOfMediaStoreList() throws Exception {
		TestSupport.MediaStoreProvider mediaStore = TestSupport.MediaStoreProvider.register();
		// z.png comes first with the earlier time and a.png second; z.png is shown first, so name
		// order is not what picks the first image.
		mediaStore.add(image(camera, "z.png", Color.RED), 1700000000L, 1700000000L);
		mediaStore.add(image(camera, "a.png", Color.GREEN), 1700000500L, 1700000500L);
		viewer = TestSupport.startViewer();
		assertShows("z.png", "Camera");
		assertEquals(2, ActivityImageViewer.littleImageGallery.getCount());
		assertTrue(ShadowToast.showedToast(TestSupport.str(R.string.LOAD_IMAGES)));
	}

	@Test
	public void mediaStoreRowsWithoutPathOrFolderAreSkipped() throws Exception {
		TestSupport.MediaStoreProvider mediaStore = TestSupport.MediaStoreProvider.register();
		// A row for a file that does not exist, then rows whose _data is empty or null; none of
		// the three may reach the list.
		mediaStore.add(new File(TestSupport.ext(), "Gone/x.png"), 1700000000L, 1700000000L);
		mediaStore.add(camera, 1700000000L, 1700000000L).put("_data", "");
		mediaStore.add(camera, 1700000000L, 1700000000L).put("_data", null);
		mediaStore.add(image(camera, "z.png", Color.RED), 1700000000L, 1700000000L);
		mediaStore.add(image(camera, "a.png", Color.GREEN), 1700000500L, 1700000500L);
		viewer = TestSupport.startViewer();
		assertShows("z.png", "Camera");
		// Only the two real images are counted.
		assertEquals(2, ActivityImageViewer.littleImageGallery.getCount());
	}

	@Test
	public void reloadOnResumeChangesTheListsOnlyOnTheUiThread() throws Exception {
		TestSupport.MediaStoreProvider mediaStore = TestSupport.MediaStoreProvider.register();
		mediaStore.add(image(camera, "z.png", Color.RED), 1700000000L, 1700000000L);
		// Built directly with a MAIN intent, so the controller stays at hand to pause and resume.
		ActivityController<ActivityImageViewer> controller = Robolectric.buildActivity(ActivityImageViewer.class,
				new Intent(Intent.ACTION_MAIN)).setup();
		TestSupport.idle();
		// A second image appears in the provider after the first load.
		mediaStore.add(image(camera, "a.png", Color.GREEN), 1700000500L, 1700000500L);
		controller.pause().resume();
		// Polls up to 100 times at 20 ms, about two seconds, for the reload to count two URIs.
		for (int i = 0; i < 100 && MainView.totalNumberUris != 2; i++) {
			Thread.sleep(20);
		}
		// An extra wait, so a reload that changed the lists off the UI thread would already have
		// done so.
		Thread.sleep(200);
		// currentImages must still hold one entry, since the main looper has not yet run the
		// posted update.
		assertEquals(1, MainView.currentImages.size());
		// The gallery reaches two entries only while TestSupport.until polls.
		assertTrue(TestSupport.until(() -> ActivityImageViewer.littleImageGallery.getCount() == 2));
		// The folder map keyed by the Camera path then lists both images.
		assertEquals(2, MainView.dirToPictureImages.get(camera.getPath()).size());
	}

	@Test
	public void startWalksFoldersWhenMediaStoreOff() throws Exception {
		TestSupport.prefs().edit().putBoolean("useMediastore", false).commit();
		image(camera, "a.png", Color.RED);
		image(new File(TestSupport.ext(), "Pictures/Trip"), "b.png", Color.GREEN);
		viewer = TestSupport.startViewer();
		assertEquals(2, ActivityImageViewer.littleImageGallery.getCount());
		String first = MainView.currentImages.get(0).getFilename();
		// The walk order of the two folders is not fixed, so the expected subtitle follows
		// whichever image came first.
		assertShows(first, first.equals("a.png") ? "Camera" : "Trip");
	}

	@Test
	public void startWithoutImagesShowsNoFilePicture() throws Exception {
		viewer = TestSupport.startViewer();
		assertTrue(showsNoFile());
		assertEquals(TestSupport.str(R.string.NoImages), TestSupport.toast());
	}

	@Test
	public void sentImageOpensItsFolderAtThatImage() throws Exception {
		image(camera, "a.png", Color.RED);
		File b = image(camera, "b.png", Color.GREEN);
		image(camera, "c.png", Color.BLUE);
		viewer = TestSupport.startViewer(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(b)));
		// The whole folder is loaded, not only the sent file, and b.png sits at index 1 of the
		// three.
		assertEquals(1, MainView.currentImageIndex);
		assertEquals(3, ActivityImageViewer.littleImageGallery.getCount());
		assertShows("b.png", "Camera");
	}

	@Test
	public void viewedImageOpensItsFolderAtThatImage() throws Exception {
		image(camera, "a.png", Color.RED);
		File c = image(camera, "c.png", Color.BLUE);
		viewer = TestSupport.startViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(c), "image/png"));
		// Only a.png and c.png exist, so c.png is at index 1.
		assertEquals(1, MainView.currentImageIndex);
		assertShows("c.png", "Camera");
	}

	@Test
	public void fileThatIsNoImageIsNotSupported() throws Exception {
		File text = new File(camera, "notes.txt");
		camera.mkdirs();
		text.createNewFile();
		viewer = TestSupport.startViewer(new Intent(Intent.ACTION_SEND).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(text)));
		// A text file sent with an image MIME type is still refused.
		assertTrue(ShadowToast.showedToast(TestSupport.str(R.string.FILE_TYPE_SUPPORTED)));
		assertTrue(showsNoFile());
		// The toast record is cleared, so the second check sees only the VIEW path's toast.
		ShadowToast.reset();
		viewer = TestSupport.startViewer(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(text), "image/png"));
		assertTrue(ShadowToast.showedToast(TestSupport.str(R.string.FILE_TYPE_SUPPORTED)));
		assertTrue(showsNoFile());
	}

	@Test
	public void flingTapAndSeekBarBrowse() throws Exception {
		startWithThree();
		// right to left gives the previous image, wrapping to the last, here one gone from disk
		assertTrue(new File(MainView.currentImages.get(2).getImageUri().getPath()).delete());
		// Index 2 has just been deleted from disk but is still listed. Right to left goes to the
		// previous image: from index 0 it wraps to the missing file, toasts noFilesdcard and
		// settles on index 1.
		fling(200, 50);
		assertEquals(TestSupport.str(R.string.noFilesdcard), TestSupport.toast());
		assertEquals(1, MainView.currentImageIndex);
		// The opposite fling from index 1 comes back to index 0.
		fling(50, 200);
		assertEquals(0, MainView.currentImageIndex);
		assertShowsCurrent();
		// The thumbnail view is built from the adapter, so the click carries a real child view for
		// position 1.
		ActivityImageViewer.littleImageGallery.performItemClick(ActivityImageViewer.littleImageGalleryAdapter
				.getView(1, null, ActivityImageViewer.littleImageGallery), 1, 1);
		assertEquals(1, MainView.currentImageIndex);
		assertShowsCurrent();
		// Choosing a thumbnail toasts its file name.
		assertEquals(MainView.getCurrentImage().getFilename(), TestSupport.toast());
		((SeekBar) viewer.findViewById(R.id.seekbar)).setProgress(50);
		// At progress 50 the image is limited to half the 320x470 display: 320 * 50 / 100 = 160
		// and 470 * 50 / 100 = 235.
		assertEquals(160, MainView.iv.getMaxWidth());
		assertEquals(235, MainView.iv.getMaxHeight());
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, MainView.iv.getScaleType());
	}

	@Test
	public void longPressOffersImageOptions() throws Exception {
		startWithThree();
		AlertDialog options = longPress();
		// The list's title is the current file name, and its four items come in this order.
		assertEquals(MainView.getCurrentImage().getFilename(), String.valueOf(shadowOf(options).getTitle()));
		assertArrayEquals(new CharSequence[] {TestSupport.str(R.string.set), TestSupport.str(R.string.Options),
			TestSupport.str(R.string.Preferences), TestSupport.str(R.string.Gallery)}, shadowOf(options).getItems());
		shadowOf(options).clickOnItem(0);
		assertTrue(ShadowDialog.getLatestDialog() instanceof DialogSetWallpaper);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(longPress()).clickOnItem(1);
		assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.btnProcessImage).isShown());
		shadowOf(longPress()).clickOnItem(2);
		// Preferences is started as a plain activity, not for a result.
		assertEquals(Preferences.class.getName(), target(shadowOf(viewer).getNextStartedActivity()));
		shadowOf(longPress()).clickOnItem(3);
		IntentForResult gallery = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ActivityGallery.class.getName(), target(gallery.intent));
		// The gallery is started for a result with request code 2, and the current index is passed
		// as its position.
		assertEquals(2, gallery.requestCode);
		assertEquals(MainView.currentImageIndex, gallery.intent.getIntExtra("position", -1));
	}

	@Test
	public void optionsDialogButtonsOpenWhatTheyName() throws Exception {
		startWithThree();
		Uri current = MainView.getCurrentImage().getImageUri();
		// Process opens ActivityProcessImage for a result on the current image, with processType
		// set to process.
		option(R.id.btnProcessImage);
		IntentForResult process = shadowOf(viewer).getNextStartedActivityForResult();
		assertEquals(ActivityProcessImage.class.getName(), target(process.intent));
		assertEquals(current, process.intent.getData());
		assertEquals("process", process.intent.getStringExtra("processType"));
		option(R.id.btnBackgroundColor);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ColorPickerDialog);
		// No wallpaper was set, so saving the current one only toasts.
		option(R.id.btnSaveCurrentWallpaper);
		assertEquals(TestSupport.str(R.string.failedToGetCurrentWallpaper), TestSupport.toast());
		// Save and Share both lead to ActivityResizeImage on the current image.
		for (int button : new int[] {R.id.btnSave, R.id.btnShare}) {
			option(button);
			IntentForResult resize = shadowOf(viewer).getNextStartedActivityForResult();
			assertEquals(ActivityResizeImage.class.getName(), target(resize.intent));
			assertEquals(current, resize.intent.getData());
		}
		option(R.id.btnImageInfo);
		// Image info shows an alert list whose first item is the ImageInfo heading.
		assertEquals(TestSupport.str(R.string.ImageInfo), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0]);
		// The first history click asks to turn history on, and its positive button stores
		// wallpaperHistory; after that the same button opens ActivityHistory with the cache path.
		option(R.id.btnWallpaperHistory);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		TestSupport.idle();
		assertTrue(TestSupport.prefs().getBoolean("wallpaperHistory", false));
		option(R.id.btnWallpaperHistory);
		Intent history = shadowOf(viewer).getNextStartedActivity();
		assertEquals(ActivityHistory.class.getName(), target(history));
		assertEquals(StaticConfig.cachePath, history.getStringExtra("cachePath"));
	}

	@Test
	public void optionsSaveAndShareHandOnCachePath() throws Exception {
		startWithThree();
		String cachePath = StaticConfig.cachePath;
		for (int button : new int[] {R.id.btnSave, R.id.btnShare}) {
			option(button);
			Intent resize = shadowOf(viewer).getNextStartedActivityForResult().intent;
			// Only create runs; it must leave the shared static StaticConfig.cachePath as it was.
			Robolectric.buildActivity(ActivityResizeImage.class, resize).create();
			assertEquals(cachePath, StaticConfig.cachePath);
		}
	}

	@Test
	public void pickedBackgroundColourFillsViewerAndIsStored() throws Exception {
		startWithThree();
		// Menu item 13 opens the colour picker.
		shadowOf(viewer).clickMenuItem(13);
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		View wheel = picker.findViewById(R.id.color_picker_view);
		long t = SystemClock.uptimeMillis();
		// A tap at a third of the wheel's width, 10 px from the top, picks a colour.
		touch(wheel, MotionEvent.ACTION_DOWN, t, wheel.getWidth() / 3f, 10);
		touch(wheel, MotionEvent.ACTION_UP, t + 10, wheel.getWidth() / 3f, 10);
		ColorPickerPanelView newColour = (ColorPickerPanelView) picker.findViewById(R.id.new_color_panel);
		int picked = newColour.getColor();
		// The pick must differ from black, so the later checks cannot pass on a black fill.
		assertTrue(picked != Color.BLACK);
		// Clicking the new-colour panel applies the colour to MainView.rl, stores it as
		// listBackgroundColor and closes the picker.
		newColour.performClick();
		assertEquals(picked, ((ColorDrawable) MainView.rl.getBackground()).getColor());
		assertEquals(picked, TestSupport.prefs().getInt("listBackgroundColor", 0));
		assertFalse(picker.isShowing());
	}

	@Test
	public void hexFieldTakesOnlyUpperCaseHex() throws Exception {
		startWithThree();
		option(R.id.btnBackgroundColor);
		ColorPickerDialog picker = (ColorPickerDialog) ShadowDialog.getLatestDialog();
		EditText hex = (EditText) picker.findViewById(R.id.hexinput);
		ColorPickerPanelView newColour = (ColorPickerPanelView) picker.findViewById(R.id.new_color_panel);
		// An empty field and lower-case hex both get the same rejection toast; the toast record is
		// cleared each round so each rejection is seen on its own.
		for (String bad : new String[] {"", "#ff0000"}) {
			ShadowToast.reset();
			enter(hex, bad);
			assertEquals(TestSupport.str(R.string.invalidHexValue), TestSupport.toast());
		}
		// A short value is padded on the right with zeros, so 12F becomes #12F000, and the
		// new-colour panel takes that colour.
		enter(hex, "12F");
		assertEquals("#12F000", hex.getText().toString());
		assertEquals(Color.parseColor("#12F000"), newColour.getColor());
	}

	@Test
	public void fixBSAndScrollMenusApplyWallpaperAndMode() throws Exception {
		viewer = TestSupport.startViewer();
		// A cached current_wallpaper.png, 60x50 and blue, is what fixBS applies.
		TestSupport.image(new File(StaticConfig.cachePath, "WallpaperWizardrii"), "current_wallpaper.png", 60, 50, Color.BLUE);
		shadowOf(viewer).clickMenuItem(R.id.fixBS);
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(60, wallpaper.getWidth());
		assertEquals(Color.BLUE, wallpaper.getPixel(0, 0));
		// Each of these menu actions ends the viewer, so a fresh one is started for the next.
		assertTrue(viewer.isFinishing());
		// no_scroll acts only while runNoScrollService is on.
		TestSupport.prefs().edit().putBoolean("runNoScrollService", true).commit();
		viewer = TestSupport.startViewer();
		shadowOf(viewer).clickMenuItem(R.id.no_scroll);
		assertTrue(viewer.isFinishing());
		viewer = TestSupport.startViewer();
		shadowOf(viewer).clickMenuItem(R.id.scrollable);
		assertTrue(viewer.isFinishing());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// The last two broadcasts follow the order the menus were used: no-scroll, then scroll.
		assertEquals(ACTION + "SET_NOSCROLL", sent.get(sent.size() - 2).getAction());
		assertEquals(ACTION + "SET_SCROLL", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void fixBSWithoutWallpaperAndNoScrollWithServiceOffAreRefused() throws Exception {
		viewer = TestSupport.startViewer();
		shadowOf(viewer).clickMenuItem(R.id.fixBS);
		// With no cached wallpaper, fixBS only toasts.
		assertEquals(TestSupport.str(R.string.noImageFoundForFix), TestSupport.toast());
		shadowOf(viewer).clickMenuItem(R.id.no_scroll);
		// With the service pref off, no_scroll only toasts.
		assertEquals(TestSupport.str(R.string.NoScrollServiceDisabled), TestSupport.toast());
		// Neither refusal finishes the viewer or sends a broadcast.
		assertFalse(viewer.isFinishing());
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
	}
}
