/*
 * Checks two ImageUtil behaviours on plain bitmaps and files. The first is how superimposeImages
 * sizes and centres one bitmap over another. The second is that a grid thumbnail decode closes
 * every resource it opens, which is caught through a CloseGuard tracker. Statics are reset before
 * each test so earlier tests leave no values behind.
 */
package com.ixvinor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import dalvik.system.CloseGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // Set after resetStatics so the reset does not clear it.
        StaticConfig.highDef = true;
    }

    /**
     * Builds a width x height ARGB_8888 bitmap filled entirely with one colour.
     */
    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The image is centred on the background in each dimension where the background is larger. */
    @Test
    public void superimposeCentresImageWhereBackgroundIsLarger() {
        // The result takes the larger size on each axis: max(640, 1600) by max(470, 400) gives
        // 1600x470. The red 400-high image starts at (470 - 400) / 2 = 35, so rows 35..434 are red
        // and rows 34 and 435 still show the blue background.
        Bitmap wide = ImageUtil.superimposeImages(solid(640, 470, Color.BLUE), solid(1600, 400, Color.RED));
        assertEquals(1600, wide.getWidth());
        assertEquals(470, wide.getHeight());
        assertEquals(Color.BLUE, wide.getPixel(10, 34));
        assertEquals(Color.RED, wide.getPixel(10, 35));
        assertEquals(Color.RED, wide.getPixel(1599, 434));
        assertEquals(Color.BLUE, wide.getPixel(10, 435));

        // Same rule across the width: the 300-wide red image starts at (640 - 300) / 2 = 170, so
        // columns 170..469 are red and columns 169 and 470 are blue.
        Bitmap tall = ImageUtil.superimposeImages(solid(640, 470, Color.BLUE), solid(300, 600, Color.RED));
        assertEquals(640, tall.getWidth());
        assertEquals(600, tall.getHeight());
        assertEquals(Color.BLUE, tall.getPixel(169, 10));
        assertEquals(Color.RED, tall.getPixel(170, 10));
        assertEquals(Color.RED, tall.getPixel(469, 599));
        assertEquals(Color.BLUE, tall.getPixel(470, 10));
    }

    /** A grid thumbnail decode closes the descriptor it opens on the image. */
    @Test
    public void gridThumbnailDecodeClosesWhatItOpens() throws Exception {
        // Holds each site that was opened and not yet closed; a close removes its matching open.
        final List<Throwable> open = new ArrayList<Throwable>();
        CloseGuard.Tracker before = CloseGuard.getTracker();
        CloseGuard.setTracker(new CloseGuard.Tracker() {
            public void open(Throwable site) {
                open.add(site);
            }

            public void close(Throwable site) {
                open.remove(site);
            }
        });
        try {
            // Sets the grid thumbnail limit to 100, below both sides of the 320x240 image.
            ImageUtil.IMAGE_MAX_SIZE_GV = 100;
            File file = TestSupport.image(TestSupport.ext(), "a.png", 320, 240, Color.RED);
            assertNotNull(ImageUtil.decodeUriForGridView(Uri.fromFile(file), RuntimeEnvironment.getApplication()));
        } finally {
            // The previous tracker is restored even if the decode throws, so later tests are not
            // tracked.
            CloseGuard.setTracker(before);
        }
        // Anything still in the list was opened by the decode and never closed.
        assertEquals(0, open.size());
    }
}
