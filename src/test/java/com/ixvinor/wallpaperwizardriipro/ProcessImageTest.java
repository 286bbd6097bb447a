/*
 * Drives the one-step image operations of the process screen, opened from the viewer on tiny PNGs
 * whose pixels are written by hand. For each operation it checks every output pixel against values
 * worked out in the test. start writes the image and opens the viewer, openProcess selects the
 * first strip image and starts the process screen from the viewer's own request, and
 * returnToViewer waits for that screen to finish and passes its result code and intent back.
 * shownResult then checks that the viewer now points at processed_image.png in the cache and shows
 * a bitmap of the same size. The cancel and failure paths must leave the original image current
 * and write no output.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.ixvinor.TestSupport;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class ProcessImageTest {
    /**
     * Short names keep the expected 3x2 pixel grids readable as two rows of three.
     */
    private static final int R_ = Color.RED, G_ = Color.GREEN, B_ = Color.BLUE, W_ = Color.WHITE,
            K_ = Color.BLACK, Y_ = Color.YELLOW;
    private ActivityImageViewer viewer;
    private ShadowActivity.IntentForResult request;
    private ActivityProcessImage process;
    private File original;

    @Before
    public void setUp() throws Exception {
        // Statics such as StaticConfig.cachePath, MainView.iv and
        // ActivityImageViewer.littleImageGallery are read straight from the tests, so they are
        // reset before each one.
        TestSupport.resetStatics();
        original = new File(TestSupport.ext(), "DCIM/Camera/IMG_1.png");
    }

    /** Writes the pixels as a PNG of the given width, lists it in the MediaStore and starts the viewer. */
    private void start(int width, int... pixels) throws Exception {
        original.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(original);
        // The height is derived as pixels.length / width: six pixels at width 3 give two rows, R G
        // B over W K Y. Quality 100 is ignored for PNG, so the pixels are stored exactly.
        Bitmap.createBitmap(pixels, width, pixels.length / width, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        TestSupport.MediaStoreProvider.register().add(original, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
    }

    /** Options > Process image from the viewer, on the first image of the strip. */
    private void openProcess() {
        // Item 0 of the strip is clicked first so the menu works on that image; then menu item 12
        // is clicked, and its request is kept for returnToViewer.
        ActivityImageViewer.littleImageGallery.performItemClick(new View(viewer), 0, 0);
        shadowOf(viewer).clickMenuItem(12);
        request = shadowOf(viewer).getNextStartedActivityForResult();
        process = Robolectric.buildActivity(ActivityProcessImage.class, new Intent(request.intent)).setup().get();
    }

    /** Waits for the screen to finish and hands its result back to the viewer. */
    private void returnToViewer() throws Exception {
        assertTrue(TestSupport.until(() -> process.isFinishing()));
        // The result intent is passed as the screen set it; the viewer needs the result to switch
        // its current image.
        shadowOf(viewer).receiveResult(request.intent, shadowOf(process).getResultCode(),
                shadowOf(process).getResultIntent());
        TestSupport.idle();
    }

    /** Asserts the viewer shows processed_image.png and returns its pixels. */
    private Bitmap shownResult() {
        File processed = new File(StaticConfig.cachePath, "WallpaperWizardrii/processed_image.png");
        assertEquals(processed.getPath(), MainView.getCurrentImage().getImageUri().getPath());
        Bitmap result = BitmapFactory.decodeFile(processed.getPath());
        Bitmap shown = ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap();
        // The bitmap shown must have the file's size, which proves the viewer loaded the new file
        // rather than keeping the old view.
        assertEquals(result.getWidth() + "x" + result.getHeight(), shown.getWidth() + "x" + shown.getHeight());
        return result;
    }

    private static int[] pixels(Bitmap b) {
        int[] px = new int[b.getWidth() * b.getHeight()];
        // Pixels are read row by row with stride = width, so index 3 is the first pixel of the
        // second row.
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return px;
    }

    @Test
    public void oneTapOperationsWriteProcessedImageShownByViewer() throws Exception {
        start(3, R_, G_, B_, W_, K_, Y_);
        // Equalised channel value 0 -> 255 * (pixels at 0) / 6: red 3, green 3, blue 4 of 6.
        int eq0 = 127, eqB = 170;
        Object[][] cases = {
            {R.id.HistogramEQLinearLayout, 3, new int[] {Color.rgb(255, eq0, eqB), Color.rgb(eq0, 255, eqB),
                Color.rgb(eq0, eq0, 255), W_, Color.rgb(eq0, eq0, eqB), Color.rgb(255, 255, eqB)}},
            {R.id.InvertLinearLayout, 3, new int[] {Color.CYAN, Color.MAGENTA, Y_, K_, W_, B_}},
            {R.id.BinarizeLayout, 3, new int[] {W_, K_, K_, W_, K_, W_}},
            {R.id.FlipVLinearLayout, 3, new int[] {W_, K_, Y_, R_, G_, B_}},
            {R.id.FlipHLinearLayout, 3, new int[] {B_, G_, R_, Y_, K_, W_}},
            {R.id.ClockLinearLayout, 2, new int[] {W_, R_, K_, G_, Y_, B_}},
            {R.id.CounterClockLinearLayout, 2, new int[] {B_, Y_, G_, K_, R_, W_}},
        };
        // Every case starts from the original, because openProcess clicks strip item 0 again
        // rather than working on the last result.
        for (Object[] c : cases) {
            openProcess();
            ShadowDialog.getLatestDialog().findViewById((Integer) c[0]).performClick();
            returnToViewer();
            Bitmap result = shownResult();
            assertEquals(c[1], result.getWidth());
            // The resource entry name labels a failing case.
            assertArrayEquals(viewer.getResources().getResourceEntryName((Integer) c[0]), (int[]) c[2], pixels(result));
        }
        // Greyscale: each pixel becomes its luminance 0.213 R + 0.715 G + 0.072 B.
        openProcess();
        ShadowDialog.getLatestDialog().findViewById(R.id.GreyscaleLinearLayout).performClick();
        returnToViewer();
        // For example 0.213 * 255 = 54.3 gives 54, and yellow is (0.213 + 0.715) * 255 = 236.6,
        // near 237; the check allows 1.
        int[] grey = {54, 182, 18, 255, 0, 237};
        int[] px = pixels(shownResult());
        for (int i = 0; i < px.length; i++) {
            assertEquals(Color.red(px[i]), Color.green(px[i]));
            assertEquals(Color.red(px[i]), Color.blue(px[i]));
            assertEquals(grey[i], Color.red(px[i]), 1);
        }
    }

    @Test
    public void gammaAndSaturationPresetsWriteProcessedImage() throws Exception {
        int[] rgb = {64, 128, 192};
        start(1, Color.rgb(rgb[0], rgb[1], rgb[2]));
        // The order must match the gamma list, since the loop picks the list item by index.
        double[] gammas = {0.75, 0.5, 0.25, 2.0, 3.0, 4.0};
        for (int item = 0; item < gammas.length; item++) {
            openProcess();
            ShadowDialog.getLatestDialog().findViewById(R.id.GammaLinearLayout).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            returnToViewer();
            int px = pixels(shownResult())[0];
            int[] got = {Color.red(px), Color.green(px), Color.blue(px)};
            for (int c = 0; c < 3; c++) {
                // The expected value is truncated: gamma 0.5 on red 64 gives 255 * (64/255)^2 =
                // 16.06, so 16.
                assertEquals("gamma " + gammas[item], (int) (255 * Math.pow(rgb[c] / 255.0, 1 / gammas[item])), got[c]);
            }
        }
        // Luminance of (64, 128, 192) comes to about 119.0.
        double luminance = 0.213 * rgb[0] + 0.715 * rgb[1] + 0.072 * rgb[2];
        for (int item = 0; item < 9; item++) {
            openProcess();
            ShadowDialog.getLatestDialog().findViewById(R.id.SaturationLayout).performClick();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
            returnToViewer();
            int px = pixels(shownResult())[0];
            int[] got = {Color.red(px), Color.green(px), Color.blue(px)};
            // Items 0 to 8 stand for saturation 0.9 down to 0.1. Item 0 moves red to 119 + 0.9 *
            // (64 - 119) = 69.5, and the check allows 1.5.
            double s = (90 - 10 * item) / 100.0;
            for (int c = 0; c < 3; c++) {
                assertEquals("saturation " + s, luminance + s * (rgb[c] - luminance), got[c], 1.5);
            }
        }
    }

    @Test
    public void cancelOrFailedOperationReturnsToViewerWithCancelToast() throws Exception {
        start(3, R_, G_, B_, W_, K_, Y_);
        openProcess();
        // Cancel on the process screen must give RESULT_CANCELED, and the viewer reacts with the
        // cancel toast and keeps the original.
        process.findViewById(R.id.cancelSetWallpaper).performClick();
        returnToViewer();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(process).getResultCode());
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertEquals(original.getPath(), MainView.getCurrentImage().getImageUri().getPath());
        // The image vanished before the operation: nothing to process, the viewer says cancel.
        openProcess();
        // The file is deleted only after the screen is open, so the failure happens when the
        // operation runs, not when the screen starts.
        assertTrue(original.delete());
        ShadowDialog.getLatestDialog().findViewById(R.id.InvertLinearLayout).performClick();
        returnToViewer();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(process).getResultCode());
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertFalse(new File(StaticConfig.cachePath, "WallpaperWizardrii/processed_image.png").exists());
    }
}
