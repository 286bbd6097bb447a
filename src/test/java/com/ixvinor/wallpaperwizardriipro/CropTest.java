/*
 * Drives the four crop types end to end through the three screens that request a crop: quick set
 * wallpaper, resize-and-save, and preview. Each caller starts a crop request, cropScreen turns
 * that request into a running ActivityCrop, and returnResult hands the crop result back to the
 * caller. These two helpers share cropRequest, so they must run in that order, once per crop. The
 * last test drags the crop frame with synthetic touch events on a two-colour image and checks
 * where the frame lands and what size it outputs.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ixvinor.TestSupport;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class CropTest {
    /**
     * The order must match the rows of sizes, since both are indexed by the same crop type i.
     */
    private static final int[] BUTTONS = {R.id.btnCropExact, R.id.btnCropLandscape, R.id.btnCropPortrait, R.id.btnCropScale};
    private ActivityImageViewer viewer;
    /** Crop size of each type for the 1000x750 image with the frame the crop screen starts with. */
    private int[][] sizes;
    /**
     * Written by cropScreen and read by returnResult; the result is delivered against this same
     * request.
     */
    private Intent cropRequest;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // History is switched on so that a set wallpaper is recorded, which the quick-set test
        // reads back through historyTypes.
        TestSupport.prefs().edit().putBoolean("wallpaperHistory", true).commit();
        File image = TestSupport.image(new File(TestSupport.ext(), "DCIM/Camera"), "IMG_1.png", 1000, 750, Color.RED);
        TestSupport.MediaStoreProvider.register().add(image, 1700000000L, 1700000000L);
        viewer = TestSupport.startViewer();
        // Read after startViewer, which works out the wallpaper dimensions. Exact keeps the 4:3
        // ratio at the display width, so a 320 display width gives 320x240.
        int dw = WallpaperUtil.displayWPWidth;
        // Exact shrinks the image to the display width first; landscape and portrait frames are
        // larger than their output and scaled down to it; scale keeps the whole image.
        sizes = new int[][] {{dw, dw * 3 / 4}, {WallpaperUtil.androidWPWidth, WallpaperUtil.androidWPHeight},
            {dw, WallpaperUtil.displayWPHeight}, {1000, 750}};
    }

    @Test
    public void quickSetCropsSetTheCroppedWallpaper() throws Exception {
        // One pass per crop type, indexed like BUTTONS and sizes.
        for (int i = 0; i < 4; i++) {
            Dialog quick = quickSet();
            // Only the portrait pass ticks the no-scroll box, so only that pass should set
            // runNoScrollService.
            if (i == 2) {
                quick.findViewById(R.id.checkBoxNoScroll).performClick();
            }
            ActivitySetWallpaper setWallpaper = setWallpaper(quick, BUTTONS[i]);
            ActivityCrop crop = cropScreen(setWallpaper);
            crop.findViewById(R.id.btnCrop).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            // The set wallpaper can be larger than the crop, so box measures only its non-black
            // part.
            Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
            assertArrayEquals(sizes[i], box(wallpaper));
            assertEquals(i == 2, TestSupport.prefs().getBoolean("runNoScrollService", false));
            // Cleared so the next pass's check starts from false.
            TestSupport.prefs().edit().putBoolean("runNoScrollService", false).commit();
            if (i == 0) {
                // The history row is written off the UI thread, so it is polled rather than read
                // once.
                assertTrue(TestSupport.until(() -> historyTypes().contains("Crop Exact")));
            }
            // The caller finishes only after it receives the crop result.
            returnResult(setWallpaper, crop);
            assertTrue(TestSupport.until(() -> setWallpaper.isFinishing()));
            assertEquals(Activity.RESULT_OK, shadowOf(setWallpaper).getResultCode());
        }

        // A cancelled crop makes the caller show the cancel toast and end with RESULT_CANCELED.
        ActivitySetWallpaper setWallpaper = setWallpaper(quickSet(), R.id.btnCropPortrait);
        ActivityCrop crop = cropScreen(setWallpaper);
        crop.findViewById(R.id.btnCancel).performClick();
        returnResult(setWallpaper, crop);
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(setWallpaper).getResultCode());
    }

    @Test
    public void resizeSaveOptionsCropsSaveTheCroppedFile() throws Exception {
        for (int i = 0; i < 4; i++) {
            ActivityResizeImage resize = resizeSaveOptions();
            // The latest dialog is the crop-type chooser that the save button opened.
            ShadowDialog.getLatestDialog().findViewById(BUTTONS[i]).performClick();
            ActivityCrop crop = cropScreen(resize);
            crop.findViewById(R.id.btnCrop).performClick();
            Dialog filename = ShadowDialog.getLatestDialog();
            // An empty name is refused with a toast and the crop screen stays open.
            if (i == 0) {
                filename.findViewById(R.id.btnSave).performClick();
                assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
                assertFalse(crop.isFinishing());
            }
            ((EditText) filename.findViewById(R.id.inputNameEditText)).setText("crop" + i);
            filename.findViewById(R.id.btnSave).performClick();
            assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
            // The file is saved as PNG under the WallpaperWizardrii folder with the typed name,
            // and its path is toasted.
            File saved = new File(TestSupport.ext(), "WallpaperWizardrii/crop" + i + ".png");
            assertEquals(saved.getAbsolutePath(), TestSupport.toast());
            Bitmap bitmap = BitmapFactory.decodeFile(saved.getPath());
            assertArrayEquals(sizes[i], new int[] {bitmap.getWidth(), bitmap.getHeight()});
            returnResult(resize, crop);
            assertEquals(Activity.RESULT_OK, shadowOf(resize).getResultCode());
        }

        ActivityResizeImage resize = resizeSaveOptions();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCropScale).performClick();
        ActivityCrop crop = cropScreen(resize);
        crop.findViewById(R.id.btnCancel).performClick();
        returnResult(resize, crop);
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(resize).getResultCode());
    }

    @Test
    public void previewCropsShowTheCroppedImage() throws Exception {
        // Five rounds: i % 4 gives each crop type once, then the exact type again for the cancel
        // round.
        for (int i = 0; i < 5; i++) {
            ActivityPreview preview = preview();
            preview.findViewById(BUTTONS[i % 4]).performClick();
            ActivityCrop crop = cropScreen(preview);
            crop.findViewById(i < 4 ? R.id.btnCrop : R.id.btnCancel).performClick();
            returnResult(preview, crop);
            // The preview view shows the returned crop itself, so its bitmap size is the crop
            // size.
            Bitmap shown = ((BitmapDrawable) ((ImageView) preview.findViewById(R.id.previewImageView)).getDrawable()).getBitmap();
            if (i < 4) {
                assertArrayEquals(sizes[i], new int[] {shown.getWidth(), shown.getHeight()});
            } else {
                assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
            }
        }
    }

    @Test
    public void frameMovesResizesKeepsItsRatioAndScalesDownOnly() throws Exception {
        // Left half red, right half blue.
        Bitmap halves = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        for (int x = 200; x < 400; x++) {
            for (int y = 0; y < 300; y++) {
                halves.setPixel(x, y, Color.BLUE);
            }
        }
        File file = new File(TestSupport.ext(), "halves.png");
        FileOutputStream out = new FileOutputStream(file);
        halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        // A bare Activity is enough as the caller, because the crop is started for a result and
        // read back through cropped.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();

        // Free frame: the corner drag halves it, the move (pushed past the edge) puts it on the right.
        ImageUtil.cropScale(caller, Uri.fromFile(file), "return");
        ActivityCrop crop = cropScreen(caller);
        // Dragging the bottom-right corner (400, 300) by (-200, -150) leaves a 200x150 frame at
        // the top-left. Dragging its centre (100, 75) by 300 would take it to x 300..500; the
        // frame is held inside the image at x 200..400, which covers only the blue half.
        drag(crop, 400, 300, -200, -150);
        drag(crop, 100, 75, 300, 0);
        Bitmap result = cropped(crop);
        assertArrayEquals(new int[] {200, 150}, new int[] {result.getWidth(), result.getHeight()});
        assertEquals(Color.BLUE, result.getPixel(0, 0));
        assertEquals(Color.BLUE, result.getPixel(199, 149));

        // 1:2 frame with a 100x200 output: the full-height frame is scaled down to the output, a
        // frame shrunk by a vertical drag keeps the ratio and is not enlarged.
        WallpaperUtil.displayWPWidth = 100;
        WallpaperUtil.displayWPHeight = 200;
        // With a 100x200 output the frame is 1:2, so at full height it is 150x300 in the 400x300
        // image and is scaled down to 100x200.
        ImageUtil.cropPortrait(caller, Uri.fromFile(file), "return");
        result = cropped(cropScreen(caller));
        assertArrayEquals(new int[] {100, 200}, new int[] {result.getWidth(), result.getHeight()});
        ImageUtil.cropPortrait(caller, Uri.fromFile(file), "return");
        crop = cropScreen(caller);
        // (275, 300) is the bottom-right corner of that 150x300 frame centred at x 125..275.
        // Dragging it up 200 gives a height of 100 and a width of 50 to keep 1:2. The output stays
        // 50x100 rather than being enlarged to the 100x200 output size.
        drag(crop, 275, 300, 0, -200);
        result = cropped(crop);
        assertArrayEquals(new int[] {50, 100}, new int[] {result.getWidth(), result.getHeight()});
    }

    private Dialog quickSet() {
        // Selects the viewer's options item with id 22; the quick-set dialog it shows is the
        // latest dialog.
        viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, 22, 0, 0, null));
        return ShadowDialog.getLatestDialog();
    }

    private ActivitySetWallpaper setWallpaper(Dialog quick, int button) {
        quick.findViewById(button).performClick();
        // The intent the viewer started for a result is rebuilt as a real ActivitySetWallpaper.
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivitySetWallpaper.class, intent).setup().get();
    }

    private ActivityResizeImage resizeSaveOptions() {
        viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, 16, 0, 0, null));
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        ActivityResizeImage resize = Robolectric.buildActivity(ActivityResizeImage.class, intent).setup().get();
        // The checkbox is ticked before saving, and the save click opens the crop-type dialog that
        // the test reads as the latest dialog.
        resize.findViewById(R.id.forceWallpaperSizeCheckBox).performClick();
        resize.findViewById(R.id.btnSaveImage).performClick();
        return resize;
    }

    private ActivityPreview preview() {
        viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, 21, 0, 0, null));
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ActivityPreview.class, intent).setup().get();
    }

    /** Waits for the caller's action.CROP request, checks it resolves to ActivityCrop and starts it. */
    private ActivityCrop cropScreen(Activity caller) throws Exception {
        // The caller may send the request after a delay, so it is polled until it appears.
        assertTrue(TestSupport.until(() -> shadowOf(caller).peekNextStartedActivityForResult() != null));
        cropRequest = shadowOf(caller).getNextStartedActivityForResult().intent;
        // Resolving through the package manager confirms the manifest routes this request to
        // ActivityCrop.
        assertEquals(ActivityCrop.class.getName(),
            RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(cropRequest, 0).activityInfo.name);
        // The activity gets a copy, so cropRequest stays exactly as the caller sent it.
        ActivityCrop crop = Robolectric.buildActivity(ActivityCrop.class, new Intent(cropRequest)).setup().get();
        // Lets the crop screen finish its queued loading before the test touches it.
        TestSupport.idle();
        return crop;
    }

    private void returnResult(Activity caller, ActivityCrop crop) {
        // Passes the crop's result code and data to the caller as if the crop had returned
        // normally.
        shadowOf(caller).receiveResult(cropRequest, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        TestSupport.idle();
    }

    private Bitmap cropped(ActivityCrop crop) {
        crop.findViewById(R.id.btnCrop).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The crop result carries the saved file as a string extra named imageUri, which is
        // decoded from its path.
        Uri uri = Uri.parse(shadowOf(crop).getResultIntent().getStringExtra("imageUri"));
        return BitmapFactory.decodeFile(uri.getPath());
    }

    /** Drags on the crop view from an image point by an image distance, as a finger would. */
    private static void drag(ActivityCrop crop, float x, float y, float dx, float dy) {
        CropView view = (CropView) crop.findViewById(R.id.cropView);
        // The view fits the 400x300 image inside itself at scale s and centres it. For example, an
        // 800x900 view gives s = min(2, 3) = 2 with a 50-pixel top margin.
        float s = Math.min(view.getWidth() / 400f, view.getHeight() / 300f);
        float left = (view.getWidth() - 400 * s) / 2 + x * s;
        float top = (view.getHeight() - 300 * s) / 2 + y * s;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, left, top, 0));
        // Four intermediate moves reach the end point in quarter steps, followed by the up event
        // there.
        for (int step = 1; step <= 4; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, left + dx * s * step / 4, top + dy * s * step / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, left + dx * s, top + dy * s, 0));
    }

    /** Width and height of the part that is not background. */
    private static int[] box(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int[] pixels = new int[w * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, bitmap.getHeight());
        // Tracks the bounding box of non-black pixels; columns 10..329 give a width of 329 - 10 +
        // 1 = 320.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < w; x++) {
                if (pixels[y * w + x] != Color.BLACK) {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        return new int[] {maxX - minX + 1, maxY - minY + 1};
    }

    private static String historyTypes() {
        File db = new File(StaticConfig.cachePath, "WallpaperWizardriiCache.db");
        // Returns empty until the database exists, so a polling caller simply keeps waiting.
        if (!db.exists()) {
            return "";
        }
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        StringBuilder types = new StringBuilder();
        try {
            // One row per set wallpaper; each type is appended with a ';' separator.
            Cursor cursor = database.rawQuery("SELECT wallpaperType FROM WallpaperHistory", null);
            while (cursor.moveToNext()) {
                types.append(cursor.getString(0)).append(';');
            }
            cursor.close();
        } catch (SQLiteException e) {
            // The table is not made yet.
        }
        // The database is closed on both paths, including when the table is missing.
        database.close();
        return types.toString();
    }
}
