/*
 * Drives the set-wallpaper flow end to end. Each test seeds images through the fake MediaStore and
 * opens the set dialog by long press or by a menu item. It picks a type, then runs
 * ActivitySetWallpaper from the intent the viewer queued and checks the result code, the shadow
 * WallpaperManager's bitmap, broadcasts, prefs and cached files. Sizes are measured by counting
 * red pixels across the middle of the produced bitmap, so the source image is red, the canvas
 * black and the image centred. The field started keeps the last set intent so its result can be
 * fed back to the viewer, which then goes home or toasts the cancel.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.actionbarsherlock.view.ActionMode;
import com.ixvinor.TestSupport;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.CurrentWallpaperShadow.class)
public class SetWallpaperTest {
    /**
     * Prefix of the action strings the app broadcasts or starts; tests append SET_SCROLL,
     * SET_NOSCROLL, NOSCROLLSERVICE or SETWALLPAPER.
     */
    private static final String APP = "com.ixvinor.wallpaperwizardriipro.action.";
    /**
     * Registered fresh in setUp; the rows added to it are what the viewer lists when it starts.
     */
    private TestSupport.MediaStoreProvider mediaStore;
    private ActivityImageViewer viewer;
    /**
     * The intent the viewer last started for a set, kept so receiveResult can answer that exact
     * request; runSetWallpaper and scrollChoiceRulesAndRefusedSets assign it.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // Viewer state such as MainView.iv and ActivityImageViewer.littleImageGallery is static
        // and outlives an activity, so it is cleared before each test.
        TestSupport.resetStatics();
        mediaStore = TestSupport.MediaStoreProvider.register();
    }

    /** Starts the viewer on one red 100x400 image: wallpaper 640x470, display 320x470, ivHeight 400. */
    private void start() throws Exception {
        File file = TestSupport.image(new File(TestSupport.ext(), "DCIM/Camera"), "IMG_1.png", 100, 400, Color.RED);
        mediaStore.add(file, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
    }

    private Dialog clickInDialog(int id) {
        // The dialog is taken before the click, so the caller gets back the dialog that held the
        // button even if the click shows another one on top.
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(id).performClick();
        return dialog;
    }

    /** Runs ActivitySetWallpaper from the intent the viewer recorded, as request 7. */
    private ActivitySetWallpaper runSetWallpaper(Activity from) throws Exception {
        // The viewer's start appears in both of the shadow's queues; the for-result entry gives
        // the request code and the plain entry gives the intent itself.
        ShadowActivity.IntentForResult forResult = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(7, forResult.requestCode);
        started = shadowOf(from).getNextStartedActivity();
        // Resolving through the package manager proves the queued intent actually reaches
        // ActivitySetWallpaper, not merely that some intent was sent.
        assertEquals(ActivitySetWallpaper.class.getName(), from.getPackageManager()
                .resolveActivity(started, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);
        // The activity gets a copy, so nothing it does to its intent can alter the one kept in
        // started.
        final ActivitySetWallpaper set = Robolectric.buildActivity(ActivitySetWallpaper.class,
                new Intent(started)).setup().get();
        // The set ends with the activity finishing, so polling isFinishing waits for the outcome;
        // idle then runs whatever is still posted to the main looper.
        assertTrue(TestSupport.until(() -> set.isFinishing()));
        TestSupport.idle();
        return set;
    }

    private static Bitmap wallpaper() {
        // Returns null when nothing was set, which the refused and lock-screen tests rely on.
        return shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
    }

    /** Width and height of the red image drawn on the black canvas, across its middle. */
    private static int[] redSize(Bitmap b) {
        int w = 0;
        int h = 0;
        for (int x = 0; x < b.getWidth(); x++) {
            // A pixel counts when its red channel is above 127; black canvas and a green fill have
            // red 0, so only the drawn image counts, and only where it crosses the centre lines.
            // Example: the Scale image, 117x470, centred on 640x470, gives 117 hits on row 235 and
            // 470 on column 320.
            w += Color.red(b.getPixel(x, b.getHeight() / 2)) > 127 ? 1 : 0;
        }
        for (int y = 0; y < b.getHeight(); y++) {
            h += Color.red(b.getPixel(b.getWidth() / 2, y)) > 127 ? 1 : 0;
        }
        return new int[] {w, h};
    }

    private void assertWallpaper(Bitmap b, int width, int height, int imageWidth, int imageHeight) {
        // Comparing "WxH" strings makes a failure report both sizes at once.
        assertEquals(width + "x" + height, b.getWidth() + "x" + b.getHeight());
        int[] red = redSize(b);
        assertEquals(imageWidth + "x" + imageHeight, red[0] + "x" + red[1]);
    }

    private void addLauncher(String pkg) {
        // The component plus a MAIN/HOME/DEFAULT filter make the package manager report pkg as a
        // home app. The scroll choice depends on which one it finds: org.adw.launcher takes
        // no-scroll at once, while com.example.launcher asks first.
        ComponentName home = new ComponentName(pkg, pkg + ".Home");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(home);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_HOME);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(home, filter);
    }

    private void assertWentHome() {
        assertTrue(viewer.isFinishing());
        // After an OK result the viewer finishes, and its next start is a MAIN intent in the HOME
        // category.
        Intent home = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void quickSetGivesEachTypeItsSizeThenScrollsAndGoesHome() throws Exception {
        start();
        // Exact: 100x400 scaled to ivHeight 400; Scale: to display height 470 (117 wide);
        // Stretch landscape: 640x470; Stretch portrait: display 320x470; all centred on 640x470.
        int[] buttons = {R.id.btnExact, R.id.btnScale, R.id.btnStretchLandscape, R.id.btnStretchPortrait};
        // Scale width worked out: 100 * 470 / 400 = 117.5, and 117 is expected, so the fraction is
        // dropped.
        int[][] images = {{100, 400}, {117, 470}, {640, 470}, {320, 470}};
        for (int i = 0; i < buttons.length; i++) {
            // Round 0 reaches the set dialog through item 0 of the long-press list, the other
            // rounds through menu item 22, so both ways in are covered.
            if (i == 0) {
                MainView.iv.performLongClick();
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            } else {
                assertTrue(shadowOf(viewer).clickMenuItem(22));
            }
            // Scroll must already be checked in every round; clicking the type button is what
            // queues the set intent.
            assertTrue(((CheckBox) clickInDialog(buttons[i]).findViewById(R.id.checkBoxScroll)).isChecked());
            ActivitySetWallpaper set = runSetWallpaper(viewer);
            assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
            assertWallpaper(wallpaper(), 640, 470, images[i][0], images[i][1]);
        }
        // The first broadcast, sent in round 0, must be the scrolling one.
        Intent broadcast = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(APP + "SET_SCROLL", broadcast.getAction());
        // Each set also leaves a copy under the cache path as current_wallpaper.png, the file the
        // fixBS menu applies in ViewerTest.
        assertTrue(new File(StaticConfig.cachePath, "WallpaperWizardrii/current_wallpaper.png").exists());

        // started now holds the last round's intent; answering it with RESULT_OK makes the viewer
        // go home.
        shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertWentHome();
    }

    @Test
    public void stretchOfAnImageThatCannotBeDecodedSetsNothing() throws Exception {
        start();
        // The file is overwritten after the viewer has listed it, so the entry stays but its bytes
        // no longer decode.
        FileOutputStream out = new FileOutputStream(new File(TestSupport.ext(), "DCIM/Camera/IMG_1.png"));
        out.write("not an image".getBytes());
        out.close();
        for (int button : new int[] {R.id.btnStretchLandscape, R.id.btnStretchPortrait}) {
            assertTrue(shadowOf(viewer).clickMenuItem(22));
            clickInDialog(button);
            ActivitySetWallpaper set = runSetWallpaper(viewer);
            // A decode failure ends with RESULT_CANCELED and leaves the system wallpaper unset,
            // for both stretch types.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
            assertNull(wallpaper());
        }
    }

    @Test
    public void quickSetNoScrollOnUnknownLauncherAsksThenSetsNoScroll() throws Exception {
        start();
        // With an unknown home app, clicking no-scroll opens a confirmation dialog before it takes
        // effect.
        addLauncher("com.example.launcher");
        shadowOf(viewer).clickMenuItem(22);
        Dialog setDialog = ShadowDialog.getLatestDialog();
        CheckBox noScroll = (CheckBox) setDialog.findViewById(R.id.checkBoxNoScroll);
        noScroll.performClick();
        Dialog check = ShadowDialog.getLatestDialog();
        // The confirmation must be a second dialog, shown over the set dialog.
        assertTrue(check != setDialog && check.isShowing());
        check.findViewById(R.id.btnContinueSet).performClick();
        // Continuing accepts no-scroll, which clears the scroll box.
        assertFalse(((CheckBox) setDialog.findViewById(R.id.checkBoxScroll)).isChecked());
        setDialog.findViewById(R.id.btnScale).performClick();

        ActivitySetWallpaper set = runSetWallpaper(viewer);
        // The choice reaches ActivitySetWallpaper as the NoScroll extra.
        assertTrue(set.getIntent().getBooleanExtra("NoScroll", false));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        assertWallpaper(wallpaper(), 640, 470, 117, 470);
        assertEquals(APP + "SET_NOSCROLL",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        // Both prefs and the service start are side effects of a no-scroll set.
        assertTrue(TestSupport.prefs().getBoolean("runNoScrollService", false));
        assertTrue(TestSupport.prefs().getBoolean("noScroll", false));
        assertEquals(APP + "NOSCROLLSERVICE", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());

        shadowOf(viewer).receiveResult(started, Activity.RESULT_OK, new Intent());
        assertWentHome();
    }

    @Test
    public void scrollChoiceRulesAndRefusedSets() throws Exception {
        start();
        // A known launcher takes no-scroll at once; Cancel on the warning keeps scrolling.
        addLauncher("org.adw.launcher");
        shadowOf(viewer).clickMenuItem(22);
        Dialog setDialog = ShadowDialog.getLatestDialog();
        setDialog.findViewById(R.id.checkBoxNoScroll).performClick();
        // No confirmation appeared for the known launcher: the latest dialog is still the set
        // dialog.
        assertTrue(ShadowDialog.getLatestDialog() == setDialog);
        assertFalse(((CheckBox) setDialog.findViewById(R.id.checkBoxScroll)).isChecked());
        // The two boxes exclude each other in both directions: checking either one unchecks the
        // other.
        setDialog.findViewById(R.id.checkBoxScroll).performClick();
        assertFalse(((CheckBox) setDialog.findViewById(R.id.checkBoxNoScroll)).isChecked());

        addLauncher("com.example.launcher");
        // Swaps the only home app for an unknown one, so the next no-scroll click asks again.
        shadowOf(viewer.getPackageManager()).removeActivity(new ComponentName("org.adw.launcher", "org.adw.launcher.Home"));
        setDialog.findViewById(R.id.checkBoxNoScroll).performClick();
        // Ticking never-again stores homeappcompatibilitydialog at once, before Cancel or Continue
        // is pressed.
        Dialog check = clickInDialog(R.id.neverAgainCheckBoxScroll);
        assertTrue(TestSupport.prefs().getBoolean("homeappcompatibilitydialog", false));
        check.findViewById(R.id.btnCancelSet).performClick();
        // Cancel leaves no-scroll unchecked, so scrolling stays chosen.
        assertFalse(((CheckBox) setDialog.findViewById(R.id.checkBoxNoScroll)).isChecked());
        setDialog.findViewById(R.id.btnExact).performClick();
        // Only the queued intent is read here; the activity is not run. The default of true in
        // getBooleanExtra means the false seen must have been put there.
        started = shadowOf(viewer).getNextStartedActivityForResult().intent;
        assertFalse(started.getBooleanExtra("NoScroll", true));

        // An unknown type is refused, and a cancelled set only gives the cancel toast.
        Intent unknown = new Intent(APP + "SETWALLPAPER").putExtra("setWallpaperType", 2);
        // Type 2 is refused during setup, so the activity is already finishing and needs no
        // polling.
        ActivitySetWallpaper set = Robolectric.buildActivity(ActivitySetWallpaper.class, unknown).setup().get();
        assertTrue(set.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(set).getResultCode());
        // A cancelled result only toasts; unlike the OK path, the viewer stays open.
        shadowOf(viewer).receiveResult(started, Activity.RESULT_CANCELED, new Intent());
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void withoutImagesOrWallpaperNothingIsSet() throws Exception {
        // ext() is called only for its effect, so external storage is there but holds no images.
        TestSupport.ext();
        viewer = TestSupport.startViewer();
        shadowOf(viewer).clickMenuItem(22);
        clickInDialog(R.id.btnExact);
        assertEquals(TestSupport.str(R.string.NoImages), TestSupport.toast());
        // With nothing to set, no set activity is started.
        assertNull(shadowOf(viewer).getNextStartedActivityForResult());
        // Menu item 15 needs a current wallpaper; none was set, so it only toasts.
        shadowOf(viewer).clickMenuItem(15);
        assertEquals(TestSupport.str(R.string.failedToGetCurrentWallpaper), TestSupport.toast());
    }

    @Test
    public void solidColourFillsTheWallpaper() throws Exception {
        start();
        shadowOf(viewer).clickMenuItem(22);
        clickInDialog(R.id.btnSolidColor);
        Dialog picker = ShadowDialog.getLatestDialog();
        EditText hex = (EditText) picker.findViewById(R.id.hexinput);
        hex.setText("#00FF00");
        // Enter applies the typed hex; the new-colour panel click then accepts the colour.
        hex.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        picker.findViewById(R.id.new_color_panel).performClick();

        ActivitySetWallpaper set = runSetWallpaper(viewer);
        // Solid colour is sent with its own type value, 11, instead of an image type.
        assertEquals(11, set.getIntent().getIntExtra("setWallpaperType", 0));
        assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
        Bitmap b = wallpaper();
        assertEquals("640x470", b.getWidth() + "x" + b.getHeight());
        // Both opposite corners are green, so the colour fills the whole 640x470 canvas with no
        // black border.
        assertEquals(Color.GREEN, b.getPixel(0, 0));
        assertEquals(Color.GREEN, b.getPixel(639, 469));
    }

    private ActionMode lockscreenMode() throws Exception {
        // Menu item 14 starts an action mode that is kept only in the private field
        // setLockscreenMode, so reflection reads it to reach its menu.
        assertTrue(shadowOf(viewer).clickMenuItem(14));
        Field field = ActivityImageViewer.class.getDeclaredField("setLockscreenMode");
        field.setAccessible(true);
        return (ActionMode) field.get(viewer);
    }

    @Test
    public void lockScreenImageIsWrittenAndHandedOver() throws Exception {
        start();
        ComponentName lock = new ComponentName("com.example.lock", "com.example.lock.SetLockScreen");
        shadowOf(viewer.getPackageManager()).addActivityIfNotPresent(lock);
        // Registers a lock-screen handler whose filter takes ATTACH_DATA_SEC_LIMIT with any image
        // type.
        IntentFilter filter = new IntentFilter("android.intent.action.ATTACH_DATA_SEC_LIMIT");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        shadowOf(viewer.getPackageManager()).addIntentFilterForActivity(lock, filter);

        // Scale on the lock screen: fitted to the display height, on a display-sized canvas.
        lockscreenMode().getMenu().performIdentifierAction(8, 0);
        ActivitySetWallpaper set = runSetWallpaper(viewer);
        assertTrue(set.getIntent().getBooleanExtra("Lockscreen", false));
        File png = new File(StaticConfig.cachePath, "WallpaperWizardrii/LockScreen.png");
        // The lock-screen canvas is display sized, 320x470, not the 640x470 wallpaper size.
        assertWallpaper(BitmapFactory.decodeFile(png.getPath()), 320, 470, 117, 470);
        Intent handed = shadowOf(set).getNextStartedActivity();
        assertEquals("android.intent.action.ATTACH_DATA_SEC_LIMIT", handed.getAction());
        assertEquals("image/*", handed.getType());
        assertEquals(Uri.fromFile(png), handed.getData());
        // The handed intent must resolve to the registered handler.
        assertEquals(lock.getClassName(), viewer.getPackageManager().resolveActivity(handed, 0).activityInfo.name);
        // Only the PNG is written and handed on; the system wallpaper stays unset.
        assertNull(wallpaper());
    }

    @Test
    public void lockScreenWithoutHandlerOnlyWritesTheImage() throws Exception {
        start();
        // Identifier 10 gives an image that fills the whole 320x470 canvas.
        lockscreenMode().getMenu().performIdentifierAction(10, 0);
        ActivitySetWallpaper set = runSetWallpaper(viewer);
        File png = new File(StaticConfig.cachePath, "WallpaperWizardrii/LockScreen.png");
        assertWallpaper(BitmapFactory.decodeFile(png.getPath()), 320, 470, 320, 470);
        // Without a matching handler nothing is started, but the PNG is still written.
        assertNull(shadowOf(set).getNextStartedActivity());
        assertNull(wallpaper());
    }

    @Test
    public void currentWallpaperIsSavedUnderExt() throws Exception {
        // The no-scroll prefs are set first, so the end can show that saving leaves them alone.
        TestSupport.prefs().edit().putBoolean("runNoScrollService", true).putBoolean("noScroll", true).commit();
        start();
        Bitmap current = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        current.eraseColor(Color.BLUE);
        WallpaperManager.getInstance(viewer).setBitmap(current);

        MainView.iv.performLongClick();
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        // Options, then Save current wallpaper, opens the name dialog.
        clickInDialog(R.id.btnSaveCurrentWallpaper);
        // Saving with an empty name only toasts and leaves the dialog open.
        Dialog name = clickInDialog(R.id.btnSave);
        assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
        assertTrue(name.isShowing());
        name.dismiss();

        // Menu item 15 opens the same name dialog directly.
        assertTrue(shadowOf(viewer).clickMenuItem(15));
        name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.inputNameEditText)).setText("saved");
        name.findViewById(R.id.btnSave).performClick();
        final File saved = new File(TestSupport.ext(), "WallpaperWizardrii/saved.png");
        // The saved path is toasted when the write is done; polling waits for that toast.
        assertTrue(TestSupport.until(() -> saved.getPath().equals(TestSupport.toast())));
        Bitmap b = BitmapFactory.decodeFile(saved.getPath());
        // The file keeps the wallpaper's own 64x48 size and colour, not the 640x470 canvas.
        assertEquals("64x48", b.getWidth() + "x" + b.getHeight());
        assertEquals(Color.BLUE, b.getPixel(10, 10));
        assertTrue(TestSupport.prefs().getBoolean("noScroll", false));
        assertTrue(TestSupport.prefs().getBoolean("runNoScrollService", false));
    }
}
