package com.ixvinor.util;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        StaticConfig.highDef = true;
    }

    private static Bitmap solid(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    /** The image is centred on the background in each dimension where the background is larger. */
    @Test
    public void superimposeCentresImageWhereBackgroundIsLarger() {
        Bitmap wide = ImageUtil.superimposeImages(solid(640, 470, Color.BLUE), solid(1600, 400, Color.RED));
        assertEquals(1600, wide.getWidth());
        assertEquals(470, wide.getHeight());
        assertEquals(Color.BLUE, wide.getPixel(10, 34));
        assertEquals(Color.RED, wide.getPixel(10, 35));
        assertEquals(Color.RED, wide.getPixel(1599, 434));
        assertEquals(Color.BLUE, wide.getPixel(10, 435));

        Bitmap tall = ImageUtil.superimposeImages(solid(640, 470, Color.BLUE), solid(300, 600, Color.RED));
        assertEquals(640, tall.getWidth());
        assertEquals(600, tall.getHeight());
        assertEquals(Color.BLUE, tall.getPixel(169, 10));
        assertEquals(Color.RED, tall.getPixel(170, 10));
        assertEquals(Color.RED, tall.getPixel(469, 599));
        assertEquals(Color.BLUE, tall.getPixel(470, 10));
    }
}
