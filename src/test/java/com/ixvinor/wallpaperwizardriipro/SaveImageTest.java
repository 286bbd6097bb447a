/*
 * Checks every wallpaper type offered when saving, first from the resize screen with the wallpaper
 * size forced and then from the process screen started with processType "saveImage". A red 200x100
 * image is placed on a blue background colour set straight on StaticConfig. For the
 * current-wallpaper type, a 50x40 green bitmap set through WallpaperManager is used. Each saved
 * PNG is checked against the size and the two probe pixels in TYPES. On the process screen every
 * save must also finish the screen with RESULT_OK. The failure test covers an unreadable
 * wallpaper, an empty file name, cancelling the name dialog and a deleted source image.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.EditText;

import com.ixvinor.TestSupport;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** The save-options dialog of the resize screen and of the process screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TestSupport.CurrentWallpaperShadow.class)
public class SaveImageTest {
    /**
     * Blue cannot be mistaken for the red image or the green wallpaper.
     */
    private static final int BG = Color.BLUE;
    // Wallpaper type button, file size, then two probes (x, y, colour). Wallpaper 640x470,
    // display 320x470, image 200x100 red on the blue background.
    private static final int[][] TYPES = {
        {R.id.btnExact, 640, 470, 320, 235, Color.RED, 5, 5, BG},
        {R.id.btnScale, 640, 470, 0, 235, Color.RED, 320, 40, BG},
        {R.id.btnStretchLandscape, 640, 470, 5, 5, Color.RED, 635, 465, Color.RED},
        {R.id.btnStretchPortrait, 640, 470, 320, 5, Color.RED, 100, 235, BG},
        {R.id.btnSolidColor, 640, 470, 320, 235, BG, 5, 5, BG},
        {R.id.btnCurrentWallpaper, 50, 40, 25, 20, Color.GREEN, 0, 0, Color.GREEN},
    };
    private ActivityImageViewer viewer;
    private File image;
    private File saved;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        saved = new File(TestSupport.ext(), "WallpaperWizardrii");
        image = TestSupport.image(new File(TestSupport.ext(), "DCIM/Camera"), "IMG_1.png", 200, 100, Color.RED);
        TestSupport.MediaStoreProvider.register().add(image, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
        StaticConfig.backGroundColor = BG; // as if picked with Options > Background
    }

    /** Types the name into the file name dialog, saves, and returns the written image. */
    private Bitmap name(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNameEditText)).setText(name);
        dialog.findViewById(R.id.btnSave).performClick();
        final String path = new File(saved, name + ".png").getPath();
        assertTrue(TestSupport.until(() -> path.equals(TestSupport.toast())));
        return BitmapFactory.decodeFile(path);
    }

    private static void assertType(int[] type, Bitmap b) {
        // The button's resource entry name labels which type failed.
        String label = RuntimeEnvironment.getApplication().getResources().getResourceEntryName(type[0]);
        assertEquals(label, type[1] + "x" + type[2], b.getWidth() + "x" + b.getHeight());
        assertEquals(label, type[5], b.getPixel(type[3], type[4]));
        assertEquals(label, type[8], b.getPixel(type[6], type[7]));
    }

    /** The process screen as an outside caller starts it: the viewer's extras, processType "saveImage". */
    private ActivityProcessImage openProcessSave() {
        shadowOf(viewer).clickMenuItem(12);
        // The intent is copied before the extra is added, so the viewer's recorded request is left
        // as it was.
        Intent intent = new Intent(shadowOf(viewer).getNextStartedActivityForResult().intent);
        intent.putExtra("processType", "saveImage");
        return Robolectric.buildActivity(ActivityProcessImage.class, intent).setup().get();
    }

    @Test
    public void savesEachWallpaperType() throws Exception {
        Bitmap wallpaper = Bitmap.createBitmap(50, 40, Bitmap.Config.ARGB_8888);
        wallpaper.eraseColor(Color.GREEN);
        // This test alone sets a wallpaper; saveOptionFailuresAreReported depends on there being
        // none.
        WallpaperManager.getInstance(viewer).setBitmap(wallpaper);
        // Resize screen: Save with the wallpaper size forced.
        shadowOf(viewer).clickMenuItem(16);
        ActivityResizeImage resize = Robolectric.buildActivity(ActivityResizeImage.class,
                new Intent(shadowOf(viewer).getNextStartedActivityForResult().intent)).setup().get();
        // With the wallpaper size forced, every type is checked against the 640x470 wallpaper
        // frame.
        resize.findViewById(R.id.forceWallpaperSizeCheckBox).performClick();
        for (int[] type : TYPES) {
            resize.findViewById(R.id.btnSaveImage).performClick();
            ShadowDialog.getLatestDialog().findViewById(type[0]).performClick();
            // Names include the button id, so each type writes its own file and no save overwrites
            // another.
            assertType(type, name("resize" + type[0]));
        }
        // Process screen: each save finishes it with RESULT_OK.
        for (int[] type : TYPES) {
            ActivityProcessImage process = openProcessSave();
            // The save-options dialog is already showing when the process screen starts with
            // processType "saveImage".
            ShadowDialog.getLatestDialog().findViewById(type[0]).performClick();
            assertType(type, name("process" + type[0]));
            assertTrue(process.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(process).getResultCode());
        }
    }

    @Test
    public void saveOptionFailuresAreReported() throws Exception {
        // No wallpaper can be read.
        openProcessSave();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCurrentWallpaper).performClick();
        // With no wallpaper set, this type fails at once and shows a toast instead of a name
        // dialog.
        assertEquals(TestSupport.str(R.string.failedToGetCurrentWallpaper), TestSupport.toast());
        // Empty file name: the name dialog stays open and nothing is written.
        ActivityProcessImage process = openProcessSave();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnExact).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        nameDialog.findViewById(R.id.btnSave).performClick();
        assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
        assertTrue(nameDialog.isShowing());
        assertFalse(saved.exists());
        // Cancelling the name dialog ends the screen with nothing saved.
        nameDialog.findViewById(R.id.btnCancel).performClick();
        // Cancelling the name dialog ends the process screen with RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(process).getResultCode());
        // The image is gone: no bitmap to save.
        assertTrue(image.delete());
        openProcessSave();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnScale).performClick();
        assertEquals(TestSupport.str(R.string.imageProcessFail), TestSupport.toast());
    }
}
