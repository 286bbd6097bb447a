/*
 * Checks that ApplicationExt.onCreate moves the cache directory onto mounted external storage. It
 * creates the package's cache folder there with .nomedia markers. A viewer started afterwards
 * records that same path in StaticConfig.cachePath.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvinor.TestSupport;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ApplicationExtTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
    }

    @Test
    public void cacheFolderIsPreparedOnMountedStorage() throws Exception {
        ApplicationExt app = (ApplicationExt) RuntimeEnvironment.getApplication();
        File ext = TestSupport.ext();
        // Before onCreate the cache directory is still the default one, not under the test storage
        // root.
        assertFalse(app.getCacheDir().getPath().startsWith(ext.getPath()));
        app.onCreate();
        File cache = new File(ext, "Android/data/com.ixvinor.wallpaperwizardriipro/cache");
        assertEquals(cache, app.getCacheDir());
        // The .nomedia markers in the cache folder and its WallpaperWizardrii subfolder are
        // created by onCreate.
        assertTrue(new File(cache, ".nomedia").isFile());
        assertTrue(new File(cache, "WallpaperWizardrii/.nomedia").isFile());
        // Media-store use is turned off before the viewer starts, so it starts without a
        // media-store image source.
        TestSupport.prefs().edit().putBoolean("useMediastore", false).commit();
        TestSupport.startViewer();
        assertEquals(app.getCacheDir().getPath(), StaticConfig.cachePath);
    }
}
