/*
 * Drives the Preferences screen from the viewer's menu under Robolectric and checks that each
 * saved setting takes effect where it belongs: the viewer, the directory list, the set-wallpaper
 * screen, NoScrollService and the app locale. Each test writes images under the external folder
 * and opens Preferences through openPreferences, which waits for the directory scan. It then
 * changes rows with click, choose and type. Finally it calls restart, which resets statics and
 * launches the viewer again as a new process would, so every effect must come from stored
 * preferences. setUp resets statics first, so static state from one test never reaches the next.
 */
package com.ixvinor.preference;

import static com.ixvinor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ixvinor.TestSupport;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.service.NoScrollService;
import com.ixvinor.util.Image;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.wallpaperwizardriipro.ActivityDir;
import com.ixvinor.wallpaperwizardriipro.ActivityImageViewer;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Gives a folder outside the external storage root. It serves as the extra search directory,
     * which the scan only finds after its path is typed in.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The external storage root returned by TestSupport.ext(). Test folders and images are created
     * beneath it, and it is set afresh before every test.
     */
    private File ext;

    @Before
    public void setUp() throws Exception {
        // The viewer and MainView keep their images, scan flags such as dirUpdated and config in
        // static fields. Without this reset they would carry over from the previous test.
        TestSupport.resetStatics();
        ext = ext();
    }

    /**
     * Uses the same action and category as a home-screen launch. The language test compares the
     * viewer's restart intent against these categories.
     */
    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /**
     * Calls onOptionsItemSelected directly with a stub ActionMenuItem, so no menu has to be
     * inflated. The item id is the only argument that matters here.
     */
    private static void menu(ActivityImageViewer viewer, int id) {
        viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, id, 0, 0, ""));
    }

    /** The viewer's menu Preferences, as the user picks it once the directory scan is done. */
    private static Preferences openPreferences(ActivityImageViewer viewer) throws Exception {
        // Waiting for dirUpdated first means the listDirs entries are built from a finished scan
        // rather than a partial one.
        assertTrue(until(() -> ActivityImageViewer.dirUpdated));
        menu(viewer, R.id.preferences);
        // Robolectric records the started intent instead of launching it. The test therefore
        // builds the Preferences activity itself from that intent, which also proves the action
        // string the menu uses.
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.PREFERENCES", intent.getAction());
        // setup() runs create, start, postCreate, resume and visible, so the preference screen is
        // inflated and bound before the caller touches it.
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /** A new process: statics back to their start values, then the launcher start. */
    private static ActivityImageViewer restart() throws Exception {
        // Without the reset, startViewer would reuse the previous run's static images and flags
        // instead of reading the stored preferences the way a new process must.
        TestSupport.resetStatics();
        return startViewer();
    }

    /** Taps the row, as the preference list does. */
    private static void click(Preferences prefs, String key) {
        // The root adapter lists the screen's rows in display order. The matching position is
        // passed to onItemClick, just as the list view would pass a tapped row.
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            // Compares by identity with the object findPreference returns. A key whose row is not
            // in this root adapter, or a misspelt key, reaches fail(key).
            if (rows.getItem(i) == prefs.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        fail(key);
    }

    /** Taps the list row and then the entry; the dismiss it posts to the window is run here. */
    private static void choose(Preferences prefs, String key, String value) {
        click(prefs, key);
        ListPreference list = (ListPreference) prefs.findPreference(key);
        // findIndexOfValue returns -1 for a value that is not among entryValues. The assertion
        // message names that value so a wrong option is easy to spot.
        int i = list.findIndexOfValue(value);
        assertTrue(value, i >= 0);
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, i, i);
        list.getDialog().dismiss();
        idle();
    }

    /** Taps the row, types into inputname_dialog and saves. */
    private static void type(Preferences prefs, String key, String text) {
        click(prefs, key);
        // The latest dialog is the one the row just opened; inputNameEditText and btnSave belong
        // to its layout.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNameEditText)).setText(text);
        dialog.findViewById(R.id.btnSave).performClick();
    }

    /**
     * Checks the count first, then that every image's directory string equals dir's path exactly,
     * so a trailing separator or different spelling would fail.
     */
    private static void assertAllIn(File dir, List<Image> images, int count) {
        assertEquals(count, images.size());
        for (Image image : images) {
            assertEquals(dir.getPath(), image.getDir());
        }
    }

    @Test
    public void defaultDirectoryFromListOrTypedAndExtraSearchDirectory() throws Exception {
        // Folders A and B live under external storage while extra lives outside it. useMediastore
        // is set off so the images are found by walking folders.
        image(new File(ext, "A"), "a.png", 40, 30, 0xffff0000);
        File b = new File(ext, "B");
        image(b, "b1.png", 40, 30, 0xff00ff00);
        image(b, "b2.png", 40, 30, 0xff0000ff);
        File extra = tmp.newFolder("extra");
        image(extra, "x.png", 40, 30, 0xff00ffff);
        prefs().edit().putBoolean("useMediastore", false).commit();

        Preferences prefs = openPreferences(startViewer());
        ListPreference dirs = (ListPreference) prefs.findPreference("listDirs");
        // The scan lists A, B and the All-Images entry. The extra folder is not among the values
        // until its path has been typed and a later scan has run.
        assertTrue(Arrays.asList(dirs.getEntries()).containsAll(Arrays.asList("A", "B", "All-Images")));
        assertFalse(Arrays.asList(dirs.getEntryValues()).contains(extra.getPath()));
        // An empty search directory is refused with the R.string.Dir toast, and nothing is stored
        // under searchDir.
        type(prefs, "manualSearchDir", "");
        assertEquals(str(R.string.Dir), toast());
        assertFalse(prefs().contains("searchDir"));
        // The typed path becomes the row's summary. It is only scanned at the next start, which
        // the checks after restart confirm.
        type(prefs, "manualSearchDir", extra.getPath());
        assertEquals(extra.getPath(), prefs.findPreference("manualSearchDir").getSummary());
        // Chooses B from the list as the default directory, so the next start must open B's two
        // images.
        choose(prefs, "listDirs", b.getPath());

        // After restart, B is current with both of its images. The extra directory is now scanned
        // with its one image and appears among listDirs values.
        ActivityImageViewer viewer = restart();
        assertAllIn(b, MainView.currentImages, 2);
        prefs = openPreferences(viewer);
        assertAllIn(extra, MainView.dirToPictureImages.get(extra.getPath()), 1);
        assertTrue(Arrays.asList(((ListPreference) prefs.findPreference("listDirs")).getEntryValues())
                .contains(extra.getPath()));
        // An empty default directory gets the same toast and leaves the listDirs choice at B.
        type(prefs, "manualDefaultDir", "");
        assertEquals(str(R.string.Dir), toast());
        assertEquals(b.getPath(), prefs().getString("listDirs", null));
        // A typed default directory overrides the list choice. After restart the viewer opens
        // extra, whose only image x.png becomes the action bar title.
        type(prefs, "manualDefaultDir", extra.getPath());

        viewer = restart();
        assertAllIn(extra, MainView.currentImages, 1);
        assertEquals("x.png", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void defaultDirectoryStaysWhenTheViewerReturnsAfterItsMediaStoreScan() throws Exception {
        // Released only after the viewer has shown B. Until then, the provider's queries from
        // background threads block.
        CountDownLatch scan = new CountDownLatch(1);
        MediaStoreProvider mediaStore = new MediaStoreProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
                try {
                    // The background scan waits until the viewer has started, as on a device.
                    assertTrue(Looper.myLooper() == Looper.getMainLooper() || scan.await(10, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return super.query(uri, projection, selection, args, sort);
            }
        };
        // Registered under the "media" authority so the viewer's MediaStore queries reach this
        // provider instead of the shadow's empty default.
        ShadowContentResolver.registerProviderInternal("media", mediaStore);
        mediaStore.add(image(new File(ext, "A"), "a.png", 40, 30, 0xffff0000), 1, 1);
        File b = new File(ext, "B");
        mediaStore.add(image(b, "b1.png", 40, 30, 0xff00ff00), 2, 2);
        mediaStore.add(image(b, "b2.png", 40, 30, 0xff0000ff), 3, 3);
        // B is stored as the default directory before launch, so the first screen must already
        // show B.
        prefs().edit().putString("listDirs", b.getPath()).commit();
        ActivityController<ActivityImageViewer> viewer = Robolectric.buildActivity(ActivityImageViewer.class, launcher()).setup();
        assertAllIn(b, MainView.currentImages, 2);
        scan.countDown();

        Preferences prefs = openPreferences(viewer.get());
        // The viewer is stopped behind Preferences and then resumed with nothing changed. Its
        // later scan result must not move it away from the stored default directory.
        viewer.pause().stop();
        prefs.finish();
        viewer.restart().resume();
        // Waits until the background scan has filed B's images. Only then would a reset to another
        // directory show up in currentImages.
        assertTrue(until(() -> MainView.dirToPictureImages.containsKey(b.getPath())));
        assertAllIn(b, MainView.currentImages, 2);
    }

    @Test
    public void imageSourceSwitchReloadsTheViewerOnReturn() throws Exception {
        // One image is registered in the media store. The Walk folder's image can only be found by
        // walking folders, so with media store on, allPictures holds just 1.
        MediaStoreProvider.register().add(image(new File(ext, "DCIM"), "m.png", 40, 30, 0xffff0000), 1, 1);
        File walk = new File(ext, "Walk");
        image(walk, "w.png", 40, 30, 0xff00ff00);
        ActivityController<ActivityImageViewer> viewer = Robolectric.buildActivity(ActivityImageViewer.class, launcher()).setup();
        idle();
        assertEquals(1, MainView.allPictures.size());

        Preferences prefs = openPreferences(viewer.get());
        // The viewer stays stopped while the setting changes, so the reload has to happen on its
        // restart and resume.
        viewer.pause().stop();
        // The row is a toggle. Clicking it once flips useMediastore from its default true to
        // false, which the next line confirms.
        click(prefs, "useMediastore");
        assertFalse(prefs().getBoolean("useMediastore", true));
        prefs.finish();
        viewer.restart().resume();
        // After returning, the viewer walks folders and finds both images.
        // deriveImageSearchChanged must be clear again once that reload is done.
        assertTrue(until(() -> ActivityImageViewer.littleImageGallery.getCount() == 2));
        assertEquals(2, MainView.allPictures.size());
        assertFalse(StaticConfig.deriveImageSearchChanged);
    }

    /**
     * The config of the bitmap the viewer shows tells which decode quality setting was applied.
     */
    private static Bitmap.Config shownConfig() {
        return ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap().getConfig();
    }

    /**
     * Tests the FLAG_FULLSCREEN bit among the window's layout flags.
     */
    private static boolean fullScreen(ActivityImageViewer viewer) {
        return (viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    @Test
    public void displaySettingsReachTheViewer() throws Exception {
        // Writes a JPEG from an RGB_565 bitmap. With default settings the viewer is expected to
        // show it as RGB_565, full screen, with unspecified orientation and the file name as
        // title.
        File jpg = new File(ext, "DCIM/v.jpg");
        jpg.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(jpg);
        Bitmap.createBitmap(40, 30, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        MediaStoreProvider.register().add(jpg, 1, 1);
        ActivityImageViewer viewer = startViewer();
        assertTrue(fullScreen(viewer));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, viewer.getRequestedOrientation());
        assertEquals("v.jpg", viewer.getSupportActionBar().getTitle());
        assertEquals(Bitmap.Config.RGB_565, shownConfig());

        Preferences prefs = openPreferences(viewer);
        // fullScreen and showFileNamesOff are toggles, so one click each flips their defaults. The
        // test expects orientation value "0" to give landscape.
        click(prefs, "fullScreen");
        choose(prefs, "listScreenOrientation", "0");
        click(prefs, "showFileNamesOff");
        choose(prefs, "listAppImageQuality", "ARGB_8888");
        viewer = restart();
        assertFalse(fullScreen(viewer));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, viewer.getRequestedOrientation());
        assertEquals("", viewer.getSupportActionBar().getTitle());
        assertEquals(Bitmap.Config.ARGB_8888, shownConfig());
    }

    @Test
    public void browsingSettingsReachTheDirectoryList() throws Exception {
        // Twenty-five small images in one folder, found by walking folders because useMediastore
        // is off.
        File many = new File(ext, "Many");
        for (int i = 0; i < 25; i++) {
            image(many, "m" + i + ".png", 8, 8, 0xff0000ff);
        }
        prefs().edit().putBoolean("useMediastore", false).commit();
        Preferences prefs = openPreferences(startViewer());
        // Sets gallery option "1" and thumbnail cache "24", and toggles showAllImages. The
        // directory list and grid counts below depend on these three settings together.
        choose(prefs, "listGalleryOption", "1");
        choose(prefs, "listThumbnailCache", "24");
        click(prefs, "showAllImages");

        ActivityImageViewer viewer = restart();
        assertTrue(until(() -> ActivityImageViewer.dirUpdated));
        // The home item starts ActivityDir for result. The test waits for that start before
        // building the directory activity from the recorded intent.
        menu(viewer, android.R.id.home);
        assertTrue(until(() -> shadowOf(viewer).peekNextStartedActivityForResult() != null));
        ActivityDir dir = Robolectric.buildActivity(ActivityDir.class,
                shadowOf(viewer).getNextStartedActivityForResult().intent).setup().get();
        ListView rows = (ListView) dir.findViewById(R.id.dirview);
        // Expects exactly two rows, Many and All-Images. Their order is not fixed, so the row not
        // named All-Images is chosen for the tap.
        assertEquals(2, rows.getCount());
        int row = ((com.ixvinor.util.Dir) rows.getItemAtPosition(0)).getDirPath().equals("All-Images") ? 1 : 0;
        rows.performItemClick(null, row, row);
        assertTrue(until(() -> shadowOf(dir).peekNextStartedActivityForResult() != null));
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW",
                shadowOf(dir).getNextStartedActivityForResult().intent.getAction());
        // The test expects two grid views for the 25 images under these settings.
        assertEquals(2, AdapterGridViewImage.totalGridViews);
    }

    /**
     * Menu item 22 opens a dialog whose no-scroll checkbox must match the stored default set
     * option. Pressing btnScale starts the set-wallpaper screen for result, and that intent is
     * returned so its extras can be checked.
     */
    private static Intent quickSetScale(ActivityImageViewer viewer, boolean noScrollChecked) {
        menu(viewer, 22);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(noScrollChecked, ((CheckBox) dialog.findViewById(R.id.checkBoxNoScroll)).isChecked());
        dialog.findViewById(R.id.btnScale).performClick();
        return shadowOf(viewer).getNextStartedActivityForResult().intent;
    }

    @Test
    public void outputSettingsReachTheSetWallpaperScreen() throws Exception {
        MediaStoreProvider.register().add(image(new File(ext, "DCIM"), "o.png", 40, 30, 0xffff0000), 1, 1);
        ActivityImageViewer viewer = startViewer();
        // Defaults before any change: size 1280, no wallpaper history, and compress quality 90 in
        // StaticConfig.
        Intent set = quickSetScale(viewer, false);
        assertEquals(1280, set.getIntExtra("imageSize", 0));
        assertFalse(set.getBooleanExtra("wallpaperHistory", true));
        assertEquals(90, StaticConfig.compressQuality);

        Preferences prefs = openPreferences(viewer);
        // Sets size 800, quality 70 and default set option noScroll, and toggles wallpaperHistory.
        // After restart, the dialog's checkbox starts checked and every value reaches the intent's
        // extras.
        choose(prefs, "listImageSize", "800");
        choose(prefs, "listImageCompQual", "70");
        choose(prefs, "listDefaultSetOption", str(R.string.noScroll));
        click(prefs, "wallpaperHistory");
        set = quickSetScale(restart(), true);
        assertEquals(800, set.getIntExtra("imageSize", 0));
        assertTrue(set.getBooleanExtra("highDef", false));
        assertTrue(set.getBooleanExtra("wallpaperHistory", false));
        assertTrue(set.getBooleanExtra("NoScroll", false));
        assertEquals(70, StaticConfig.compressQuality);

        // Toggles highDef off from its default of on. The size extra then no longer follows the
        // chosen 800 but becomes 2 * 320 = 640.
        click(openPreferences(startViewer()), "highDef");
        set = quickSetScale(restart(), true);
        assertFalse(set.getBooleanExtra("highDef", true));
        assertEquals(2 * 320, set.getIntExtra("imageSize", 0));
    }

    @Test
    public void noScrollServiceSettingStartsAndStopsTheService() throws Exception {
        ComponentName service = new ComponentName(RuntimeEnvironment.getApplication(), NoScrollService.class);
        Preferences prefs = openPreferences(startViewer());
        // Toggles runNoScrollService on.
        click(prefs, "runNoScrollService");
        // Drains every stopped-service record so far, so the assertNull after restart sees only
        // what the restart itself stopped.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService() != null) {
        }
        ActivityImageViewer viewer = restart();
        // The viewer's start launches NoScrollService, so the test waits for that started-service
        // record.
        assertTrue(until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null));
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());

        // Toggling the setting off again makes the next start stop the service instead.
        click(openPreferences(viewer), "runNoScrollService");
        restart();
        assertEquals(service, shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent());
    }

    @Test
    public void languageRestartsTheScreensAndNoneBringsBackTheDeviceLocale() throws Exception {
        // The device locale is kept so the final "none" choice can be compared against it.
        Locale device = Locale.getDefault();
        ActivityController<ActivityImageViewer> viewer = Robolectric.buildActivity(ActivityImageViewer.class, launcher()).setup();
        Preferences prefs = openPreferences(viewer.get());
        viewer.pause().stop();
        // Choosing "de" finishes Preferences and starts it again with exactly CLEAR_TOP and
        // NEW_TASK set. Any other flag makes the equality check fail.
        choose(prefs, "listLanguage", "de");
        assertTrue(prefs.isFinishing());
        Intent again = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, again.getFlags());
        prefs = Robolectric.buildActivity(Preferences.class, again).setup().get();
        assertEquals(Locale.GERMAN, prefs.getResources().getConfiguration().locale);

        prefs.finish();
        // On return, the viewer sees the language change and finishes itself. It restarts through
        // a launcher intent, and the loop skips any other started activities before it.
        viewer.restart().resume();
        assertTrue(viewer.get().isFinishing());
        Intent restart = shadowOf(viewer.get()).getNextStartedActivity();
        while (!launcher().getCategories().equals(restart.getCategories())) {
            restart = shadowOf(viewer.get()).getNextStartedActivity();
        }
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK, restart.getFlags());
        ActivityImageViewer restarted = startViewer(restart);
        assertEquals(Locale.GERMAN, restarted.getResources().getConfiguration().locale);
        // Both the resources and the JVM default locale are German after the restart, and the new
        // viewer does not finish itself again.
        assertEquals(Locale.GERMAN, Locale.getDefault());
        assertFalse(restarted.isFinishing());

        prefs = openPreferences(restarted);
        // "none" clears the chosen language, so both the default locale and the resources go back
        // to the device locale saved at the start.
        choose(prefs, "listLanguage", "none");
        assertEquals(device, Locale.getDefault());
        assertEquals(device, prefs.getResources().getConfiguration().locale);
    }

    /**
     * Clicking the row starts an ACTION_CHOOSER whose title is checked. The wrapped intent must be
     * ACTION_SEND and is returned for further checks.
     */
    private static Intent chooserTarget(Preferences prefs, String key, String title) {
        click(prefs, key);
        Intent chooser = shadowOf(prefs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send;
    }

    @Test
    public void debugLogOnEmailDeleteAndSupportLinks() throws Exception {
        // The log file sits under the external root and does not exist yet, so debugEmail can only
        // toast that there is nothing to send.
        File log = new File(ext, "WWPro-debug.txt");
        MediaStoreProvider.register().add(image(new File(ext, "DCIM"), "d.png", 40, 30, 0xffff0000), 1, 1);
        Preferences prefs = openPreferences(startViewer());
        assertFalse(log.exists());
        click(prefs, "debugEmail");
        assertEquals("No debug log to e-mail", toast());

        // The debug row turns Log.debug on, creates the file and toasts its path. The file starts
        // with the version string and a model line.
        click(prefs, "debug");
        assertTrue(Log.debug);
        assertEquals(log.getAbsolutePath(), toast());
        String text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains(str(R.string.version_num)) && text.contains("Model : "));
        // The restarted viewer appends its cache path line to the same file, so logging stays on
        // across the new process.
        restart();
        text = new String(Files.readAllBytes(log.toPath()));
        assertTrue(text.contains("+++++ VENDOR +++++ ActivityImageViewer : CachePath = "));

        prefs = openPreferences(startViewer());
        // With the log present, the send intent attaches it as a file Uri in EXTRA_STREAM and a
        // toast confirms the file exists.
        Intent send = chooserTarget(prefs, "debugEmail", "Send debug...");
        assertEquals(Uri.fromFile(log), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Debug file exists", toast());
        // Deleting removes the file and shows a toast confirming it.
        click(prefs, "deleteDebugLog");
        assertEquals("Debug log deleted", toast());
        assertFalse(log.exists());

        // The support mail subject carries the version string from resources.
        send = chooserTarget(prefs, "supportEmail", "Send mail...");
        assertEquals("WW - email " + str(R.string.version_num), send.getStringExtra(Intent.EXTRA_SUBJECT));
        // Each of these rows opens an ACTION_VIEW link that shares one fixed prefix.
        for (String key : new String[] {"version", "blog", "rollback"}) {
            click(prefs, key);
            Intent view = shadowOf(prefs).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertTrue(view.getDataString().startsWith("http://www.vendor.example/?"));
        }
        // The credits dialog shows the credits title and closes on its OK button.
        click(prefs, "credits");
        Dialog credits = ShadowDialog.getLatestDialog();
        assertTrue(credits.isShowing());
        assertEquals(str(R.string.credits), shadowOf(credits).getTitle());
        credits.findViewById(R.id.btnOK).performClick();
        assertFalse(credits.isShowing());
    }

    @Test
    public void chosenBackgroundColourIsReadAtTheNextStart() throws Exception {
        MediaStoreProvider.register().add(image(new File(ext, "DCIM"), "c.png", 40, 30, 0xffff0000), 1, 1);
        ActivityImageViewer viewer = startViewer();
        // Menu item 13 opens a colour picker. The hex text is applied on Enter, and tapping the
        // new colour panel stores it as a full ARGB int under listBackgroundColor.
        menu(viewer, 13);
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = (EditText) picker.findViewById(R.id.hexinput);
        hex.setText("#00FF00");
        hex.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        picker.findViewById(R.id.new_color_panel).performClick();
        assertEquals(0xff00ff00, prefs().getInt("listBackgroundColor", 0));

        restart();
        // The next start reads the stored colour into StaticConfig and paints the root layout's
        // background with it.
        assertEquals(0xff00ff00, StaticConfig.backGroundColor);
        assertEquals(0xff00ff00, ((ColorDrawable) MainView.rl.getBackground()).getColor());
    }

    @Test
    public void localeCodesAreAppliedToResourcesAndCleared() {
        Locale device = Locale.getDefault();
        // Built without an intent; only its resources are needed to see what AppLocale changes.
        Preferences prefs = Robolectric.buildActivity(Preferences.class).setup().get();
        AppLocale appLocale = AppLocale.getInstance(prefs);
        // Pairs of input code and expected language tag. The underscore form and the
        // resource-folder "-r" region form both map to pt-BR, while zh-TW and a bare language pass
        // through unchanged.
        String[][] codes = {{"pt_BR", "pt-BR"}, {"pt-rBR", "pt-BR"}, {"zh-TW", "zh-TW"}, {"fr", "fr"}};
        for (String[] code : codes) {
            appLocale.modifyLocale(code[0]);
            assertEquals(code[1], Locale.getDefault().toLanguageTag());
            assertEquals(code[1], prefs.getResources().getConfiguration().locale.toLanguageTag());
        }
        // clearLocale restores the device locale both as the JVM default and in the resources'
        // configuration.
        appLocale.clearLocale();
        assertEquals(device, Locale.getDefault());
        assertEquals(device, prefs.getResources().getConfiguration().locale);
    }
}
