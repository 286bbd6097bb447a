/*
 * Covers the preview screen, reached from the image viewer through menu item 21 on a single red
 * 100x400 image. Each test starts the screen from the intent the viewer actually sent, so the
 * extras it reads are the viewer's real ones. The tests cycle through the wallpaper types, hand
 * results back from the process and set-wallpaper screens, and check the rendered bitmap,
 * WallpaperUtil.wallpaperType, the intent given to ActivitySetWallpaper and the result codes. In
 * the full path a result flows back from the set screen to the preview and then to the viewer,
 * which then opens the home screen.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvinor.TestSupport;
import com.ixvinor.util.WallpaperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private static final String APP = "com.ixvinor.wallpaperwizardriipro.action.";
    private ActivityImageViewer viewer;
    private Intent previewIntent;
    private ActivityPreview preview;

    /** Viewer on one red 100x400 image (wallpaper 640x470, display 320x470, ivHeight 400), then Set > Preview. */
    @Before
    public void setUp() throws Exception {
        // Screens share statics such as WallpaperUtil.wallpaperType, so they are reset before any
        // file or activity is created.
        TestSupport.resetStatics();
        File file = TestSupport.image(new File(TestSupport.ext(), "DCIM/Camera"), "IMG_1.png", 100, 400, Color.RED);
        TestSupport.MediaStoreProvider.register().add(file, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
        // clickMenuItem returns true only when the viewer handles item 21; the viewer must then
        // have started an activity for result, which is taken next.
        assertTrue(shadowOf(viewer).clickMenuItem(21));
        ShadowActivity.IntentForResult started = shadowOf(viewer).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        // The intent is kept because later assertions compare its data with the intents the
        // preview sends, and the last step replays it into the viewer.
        previewIntent = started.intent;
        assertEquals(ActivityPreview.class.getName(), resolve(previewIntent));
        // The screen is built from a copy, so nothing it does to its intent changes previewIntent.
        preview = Robolectric.buildActivity(ActivityPreview.class, new Intent(previewIntent)).setup().get();
    }

    private String resolve(Intent intent) {
        // The target is resolved through the package manager, so the check holds whether the
        // intent names its component or only an action the manifest maps to the screen; a null
        // result fails the test with a NullPointerException.
        return viewer.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name;
    }

    private String label() {
        return ((TextView) preview.findViewById(R.id.previewTextView)).getText().toString();
    }

    private String shown() {
        // The cast assumes the preview ImageView always holds a BitmapDrawable; the size string is
        // the bitmap's own size, not the view's.
        Bitmap b = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImageView)).getDrawable()).getBitmap();
        return b.getWidth() + "x" + b.getHeight();
    }

    private void preview(int button, int label) throws Exception {
        preview.findViewById(button).performClick();
        // The new type's name in the label is the signal that the preview has changed, so the
        // image is read only after TestSupport.until sees it.
        assertTrue(TestSupport.until(() -> label().equals(TestSupport.str(label))));
    }

    @Test
    public void previewProcessResetAndDoneSetTheChosenType() throws Exception {
        View frame = preview.findViewById(R.id.previewRelativeLayout);
        // The frame measures the display width by half the display height (470 / 2 = 235).
        assertEquals("320x235", frame.getWidth() + "x" + frame.getHeight());
        int[] buttons = {R.id.btnExact, R.id.btnScale, R.id.btnStretchLandscape, R.id.btnStretchPortrait, R.id.btnSolidColor};
        int[] labels = {R.string.Exact, R.string.Scale, R.string.StretchLandscape, R.string.StretchPortrait, R.string.SolidColor};
        // Exact keeps 100x400. Scale fits 640x470 and keeps the aspect ratio: the smaller factor
        // is 470/400 = 1.175, so 100 becomes 117. Both stretch types and SolidColor fill the
        // wallpaper (640x470) or the display (320x470).
        String[] sizes = {"100x400", "117x470", "640x470", "320x470", "640x470"};
        for (int i = 0; i < buttons.length; i++) {
            preview(buttons[i], labels[i]);
            assertEquals(sizes[i], shown());
            // The types map to the values 7 to 11 in button order, and the value changes with
            // every tap, not only on Done.
            assertEquals(7 + i, WallpaperUtil.wallpaperType);
        }

        preview.findViewById(R.id.previewProcessButton).performClick();
        ShadowActivity.IntentForResult process = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(ActivityProcessImage.class.getName(), resolve(process.intent));
        // The process screen gets the same image URI as the preview.
        assertEquals(previewIntent.getData(), process.intent.getData());
        File processed = TestSupport.image(new File(TestSupport.ext(), "tmp"), "processed.png", 200, 100, Color.GREEN);
        shadowOf(preview).receiveResult(process.intent, Activity.RESULT_OK,
                new Intent().putExtra("imageUri", Uri.fromFile(processed).toString()));
        // A processed result replaces the preview image at once; it is shown at its own size,
        // 200x100, before a type is picked again.
        assertEquals("200x100", shown());
        preview(R.id.btnScale, R.string.Scale);
        // Scale on 200x100 takes the smaller of 640/200 = 3.2 and 470/100 = 4.7, which gives
        // 640x320.
        assertEquals("640x320", shown());

        // Reset drops the processed image and the type: the label goes back to "Preview" and the
        // original 100x400 returns.
        assertTrue(shadowOf(preview).clickMenuItem(ActivityPreview.RESET));
        assertEquals("Preview", label());
        assertEquals("100x400", shown());
        preview(R.id.btnStretchPortrait, R.string.StretchPortrait);

        assertTrue(shadowOf(preview).clickMenuItem(ActivityPreview.DONE));
        ShadowActivity.IntentForResult set = shadowOf(preview).getNextStartedActivityForResult();
        assertEquals(7, set.requestCode);
        assertEquals(ActivitySetWallpaper.class.getName(), resolve(set.intent));
        assertEquals(previewIntent.getData(), set.intent.getData());
        // StretchPortrait is index 3, so 7 + 3 = 10 travels as setWallpaperType, together with the
        // viewer's ivHeight of 400.
        assertEquals(10, set.intent.getIntExtra("setWallpaperType", 0));
        assertEquals(400, set.intent.getIntExtra("ivHeight", 0));
        final ActivitySetWallpaper setActivity = Robolectric.buildActivity(ActivitySetWallpaper.class,
                new Intent(set.intent)).setup().get();
        // The set screen finishes by itself once the wallpaper is written; idle then drains any
        // posted work before the wallpaper is read.
        assertTrue(TestSupport.until(() -> setActivity.isFinishing()));
        TestSupport.idle();
        Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(RuntimeEnvironment.getApplication()))
                .getBitmap(WallpaperManager.FLAG_SYSTEM);
        assertEquals("640x470", wallpaper.getWidth() + "x" + wallpaper.getHeight());
        // StretchPortrait puts the image in a centred band the width of the display, (640 - 320) /
        // 2 = 160 to 479, and leaves black on both sides; the probes sit on each edge of that
        // band.
        assertEquals(Color.BLACK, wallpaper.getPixel(159, 235));
        assertEquals(Color.RED, wallpaper.getPixel(160, 235));
        assertEquals(Color.RED, wallpaper.getPixel(479, 235));
        assertEquals(Color.BLACK, wallpaper.getPixel(480, 235));

        // The set screen's result code is handed on unchanged; with OK the preview finishes with
        // OK, and the viewer, given OK, starts a home intent.
        shadowOf(preview).receiveResult(set.intent, shadowOf(setActivity).getResultCode(), new Intent());
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        shadowOf(viewer).receiveResult(previewIntent, Activity.RESULT_OK, new Intent());
        Intent home = shadowOf(viewer).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void cancelledStepsKeepThePreviewAndCancelReturnsCanceled() throws Exception {
        preview.findViewById(R.id.previewProcessButton).performClick();
        ShadowActivity.IntentForResult process = shadowOf(preview).getNextStartedActivityForResult();
        // A cancelled process step only shows the cancel toast; the preview keeps the original
        // image and stays open.
        shadowOf(preview).receiveResult(process.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertEquals("100x400", shown());
        assertTrue(!preview.isFinishing());

        assertTrue(shadowOf(preview).clickMenuItem(ActivityPreview.CANCEL));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(preview).getResultCode());
    }

    @Test
    public void previewWithoutExtrasStartsAndCancels() throws Exception {
        // The intent carries only the action, the image URI and a MIME type, with none of the
        // viewer's extras; the screen must still start and must cancel cleanly.
        ActivityPreview bare = Robolectric.buildActivity(ActivityPreview.class, new Intent(previewIntent.getAction())
                .setDataAndType(previewIntent.getData(), "image/*")).setup().get();
        assertTrue(shadowOf(bare).clickMenuItem(ActivityPreview.CANCEL));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(bare).getResultCode());
    }
}
