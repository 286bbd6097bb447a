/*
 * Covers the resize screen, which the viewer opens for Save (menu item 16) and for Share (item 17)
 * on a grey 200x100 image. The width and height fields are linked, so typing one side and pressing
 * Enter recomputes the other at the image's 2:1 ratio. The seek bar sets both sides as a
 * percentage, and menu lists force a size or a bit depth. Saving goes through a file-name dialog
 * that writes a PNG under the WallpaperWizardrii folder on external storage; sharing writes a temp
 * file and sends it through a chooser. The tests check the written files, the toasts shown for bad
 * input, and the result code the screen returns to the viewer.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.SeekBar;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ResizeImageTest {
    /**
     * A mid grey shows bit-depth loss, which pure red or black would hide.
     */
    private static final int GREY = Color.rgb(100, 100, 100);
    private ActivityImageViewer viewer;
    private ShadowActivity.IntentForResult request;
    private ActivityResizeImage resize;
    private EditText width;
    private EditText height;
    private File saved;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Saved files and the share temp file are looked up in this folder.
        saved = new File(TestSupport.ext(), "WallpaperWizardrii");
        File image = TestSupport.image(new File(TestSupport.ext(), "DCIM/Camera"), "IMG_1.png", 200, 100, GREY);
        TestSupport.MediaStoreProvider.register().add(image, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
    }

    /** Options > Save or Share (menu item 16 or 17) from the viewer. */
    private void open(int item) {
        shadowOf(viewer).clickMenuItem(item);
        request = shadowOf(viewer).getNextStartedActivityForResult();
        // The fields are looked up again on each open, because each call builds a new screen.
        resize = Robolectric.buildActivity(ActivityResizeImage.class, new Intent(request.intent)).setup().get();
        width = (EditText) resize.findViewById(R.id.editManualScaleWidth);
        height = (EditText) resize.findViewById(R.id.editManualScaleHeight);
    }

    private static void enter(EditText field, String text) {
        field.setText(text);
        // Only the Enter key-down makes the screen read the field; setText alone does not change
        // the other side.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    private void pick(int menuItem, int listItem) {
        shadowOf(resize).clickMenuItem(menuItem);
        // The list index refers to the alert dialog that the menu item just opened.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(listItem);
    }

    /** Types the name into the file name dialog, saves, and returns the written image. */
    private Bitmap name(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNameEditText)).setText(name);
        dialog.findViewById(R.id.btnSave).performClick();
        final String path = new File(saved, name + ".png").getPath();
        // The toast that shows the full saved path is the signal that the PNG is written; decoding
        // earlier could read a missing file.
        assertTrue(TestSupport.until(() -> path.equals(TestSupport.toast())));
        // decodeFile returns null if nothing was written, so later size checks would fail with a
        // NullPointerException.
        return BitmapFactory.decodeFile(path);
    }

    private Bitmap save(String name) throws Exception {
        resize.findViewById(R.id.btnSaveImage).performClick();
        return name(name);
    }

    private static String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    @Test
    public void savesImageAtChosenSize() throws Exception {
        open(16);
        ((SeekBar) resize.findViewById(R.id.seekbarImageResize)).setProgress(50);
        assertEquals("100x50", width.getText() + "x" + height.getText());
        Bitmap half = save("half");
        assertEquals("100x50", size(half));
        assertEquals(GREY, half.getPixel(50, 25));
        enter(width, "60");
        // Width 60 keeps the ratio 200:100, giving height 30.
        assertEquals("30", height.getText().toString());
        assertEquals("60x30", size(save("width60")));
        enter(height, "40");
        // Height 40 gives width 40 * 2 = 80.
        assertEquals("80", width.getText().toString());
        assertEquals("80x40", size(save("height40")));
        pick(R.id.forceSize, 1);
        // List item 1 of forceSize is expected to be 96x96, a square that does not keep the
        // image's ratio.
        assertEquals("96x96", width.getText() + "x" + height.getText());
        Bitmap forced = save("size96");
        assertEquals("96x96", size(forced));
        assertEquals(GREY, forced.getPixel(48, 48));
        // 8-bit keeps 5-6-5 bits a pixel, so grey 100 comes out near 99/101/99; 32-bit keeps it.
        pick(R.id.bitdepth, 0);
        assertNotEquals(GREY, save("bit8").getPixel(48, 48));
        pick(R.id.bitdepth, 2);
        assertEquals(GREY, save("bit32").getPixel(48, 48));
        // Display size (320x470) is forced: the fields lock and Save offers the wallpaper types.
        resize.findViewById(R.id.forceDisplaySizeCheckBox).performClick();
        assertEquals("320x470", width.getText() + "x" + height.getText());
        assertFalse(width.isEnabled() || height.isEnabled());
        resize.findViewById(R.id.btnSaveImage).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnScale).performClick();
        // Here Save goes through the wallpaper-type dialog before the name dialog, so name() picks
        // up the name dialog that Scale opened.
        Bitmap display = name("display");
        assertEquals("320x470", size(display));
        assertEquals(GREY, display.getPixel(160, 235));
        resize.findViewById(R.id.btnCancel).performClick();
        // After at least one save, Cancel still returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(resize).getResultCode());
    }

    @Test
    public void sharesImageAtChosenSizeThroughChooser() throws Exception {
        open(17);
        ((SeekBar) resize.findViewById(R.id.seekbarImageResize)).setProgress(25);
        resize.findViewById(R.id.btnShareImage).performClick();
        // Sharing starts the chooser only after the file is written, so the test waits for a
        // started activity before checking it.
        assertTrue(TestSupport.until(() -> shadowOf(resize).peekNextStartedActivity() != null));
        Intent chooser = shadowOf(resize).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/*", send.getType());
        File shared = new File(saved, "tmp_share_image.png");
        // The stream is a file URI to the temp file, not a content URI.
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("50x25", size(BitmapFactory.decodeFile(shared.getPath())));
        resize.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(resize).getResultCode());
    }

    @Test
    public void emptyOrWrongEntriesAreRefused() throws Exception {
        open(16);
        enter(width, "");
        // An empty field is refused with its own toast for width and for height.
        assertEquals(TestSupport.str(R.string.enterWidth), TestSupport.toast());
        enter(height, "");
        assertEquals(TestSupport.str(R.string.enterHeight), TestSupport.toast());
        // Not a number: the image's own width is put back and the other side follows it.
        enter(width, "abc");
        assertEquals(TestSupport.str(R.string.enterWidth), TestSupport.toast());
        // "abc" brings back the image's own 200 and recomputes height as 100.
        assertEquals("200x100", width.getText() + "x" + height.getText());
        resize.findViewById(R.id.btnSaveImage).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
        assertTrue(dialog.isShowing());
        // Idle runs any posted save work, so the folder check cannot pass just because the write
        // had not yet happened.
        TestSupport.idle();
        assertFalse(saved.exists());
        // Leaving without saving: the viewer says cancel.
        dialog.findViewById(R.id.btnCancel).performClick();
        resize.findViewById(R.id.btnCancel).performClick();
        // The result is passed to the viewer by hand, because with no save the screen returns
        // RESULT_CANCELED and the viewer shows the cancel toast.
        shadowOf(viewer).receiveResult(request.intent, shadowOf(resize).getResultCode(), shadowOf(resize).getResultIntent());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(resize).getResultCode());
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
    }
}
