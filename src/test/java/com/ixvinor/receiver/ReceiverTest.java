/*
 * Sends the app's broadcasts and checks what the receiver does in a fresh process: a boot starting
 * NoScrollService, SET_NOSCROLL and SET_SCROLL switching the noScroll prefs, and
 * NEXT/PREV_WALLPAPER stepping through the default directory's images. The wallpaper size each
 * request asks for is read from the DesiredSize shadow. The image that was set is told apart by
 * sampling the system wallpaper's centre pixel. setUp resets statics and the shadow's recorded
 * size, so nothing carries over between tests.
 */
package com.ixvinor.receiver;

import static com.ixvinor.TestSupport.idle;
import static com.ixvinor.TestSupport.prefs;
import static com.ixvinor.TestSupport.str;
import static com.ixvinor.TestSupport.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.ixvinor.TestSupport;
import com.ixvinor.TestSupport.DesiredSize;
import com.ixvinor.service.NoScrollService;
import com.ixvinor.wallpaperwizardriipro.ActivityImageViewer;
import com.ixvinor.wallpaperwizardriipro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashSet;

/** Broadcasts reach the receiver in a process where the viewer has not run (one test starts it afterwards). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesiredSize.class)
public class ReceiverTest {
    /**
     * Compared against the started and stopped service records to tell the receiver's service
     * intents apart.
     */
    private static final ComponentName SERVICE = new ComponentName("com.ixvinor.wallpaperwizardriipro",
            NoScrollService.class.getName());
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        DesiredSize.clear();
        app = RuntimeEnvironment.getApplication();
        TestSupport.ext();
        TestSupport.homeApp("com.example.launcher");
    }

    private void send(String action) {
        // Short names get the app's action prefix, while names containing a dot, such as system
        // actions, pass unchanged. idle then runs the receiver's posted work before any assertion.
        app.sendBroadcast(new Intent(action.contains(".") ? action : "com.ixvinor.wallpaperwizardriipro.action." + action));
        idle();
    }

    /**
     * Each test image is a single colour, so the centre pixel of the system wallpaper shows which
     * image was set.
     */
    private int wallpaperPixel() {
        Bitmap b = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    @Test
    public void bootStartsTheServiceAndSetNoScrollTurnsNoScrollOn() throws Exception {
        // With runNoScrollService on, the boot broadcast starts the service.
        prefs().edit().putBoolean("runNoScrollService", true).commit();
        send(Intent.ACTION_BOOT_COMPLETED);
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent());
        // SET_NOSCROLL stores noScroll on and requests a size of 320 by 470. It also starts the
        // service again.
        send("SET_NOSCROLL");
        assertTrue(prefs().getBoolean("noScroll", false));
        assertEquals(320, DesiredSize.width);
        assertEquals(470, DesiredSize.height);
        assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent());
    }

    @Test
    public void setScrollTurnsNoScrollOff() throws Exception {
        // SET_SCROLL clears both prefs, requests a width of 640 and stops the service.
        prefs().edit().putBoolean("runNoScrollService", true).putBoolean("noScroll", true).commit();
        send("SET_SCROLL");
        assertFalse(prefs().getBoolean("noScroll", true));
        assertFalse(prefs().getBoolean("runNoScrollService", true));
        assertEquals(640, DesiredSize.width);
        assertEquals(470, DesiredSize.height);
        assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent());
    }

    @Test
    public void nextAndPreviousWallpaperOfTheDefaultDirectory() throws Exception {
        File folder = new File(TestSupport.ext(), "Pictures");
        TestSupport.image(folder, "a.png", 320, 240, Color.RED);
        TestSupport.image(folder, "b.png", 320, 240, Color.GREEN);
        TestSupport.image(folder, "c.png", 320, 240, Color.BLUE);
        prefs().edit().putString("listDirs", folder.getPath()).commit();
        // Next, next, back, back, back must give first, second, first, third, second. The list
        // therefore wraps around in both directions, while the order itself is not asserted.
        send("NEXT_WALLPAPER");
        int first = wallpaperPixel();
        send("NEXT_WALLPAPER");
        int second = wallpaperPixel();
        send("PREV_WALLPAPER");
        assertEquals(first, wallpaperPixel());
        send("PREV_WALLPAPER");
        int third = wallpaperPixel();
        assertEquals(new HashSet<Integer>(Arrays.asList(Color.RED, Color.GREEN, Color.BLUE)),
                new HashSet<Integer>(Arrays.asList(first, second, third)));
        send("PREV_WALLPAPER");
        assertEquals(second, wallpaperPixel());

        // The viewer runs in the same process and the default directory changes to a longer one.
        File other = new File(TestSupport.ext(), "Other");
        int[] colours = {Color.YELLOW, Color.CYAN, Color.MAGENTA, Color.WHITE};
        for (int i = 0; i < colours.length; i++) {
            TestSupport.image(other, i + ".png", 320, 240, colours[i]);
        }
        // The viewer runs in the same process, walking folders, before the default directory
        // changes to a folder of four images.
        prefs().edit().putBoolean("useMediastore", false).commit();
        TestSupport.startViewer();
        assertTrue(TestSupport.until(() -> ActivityImageViewer.dirUpdated));
        prefs().edit().putString("listDirs", other.getPath()).commit();
        HashSet<Integer> shown = new HashSet<Integer>();
        // Four distinct colours from four steps prove the receiver moved to the new four-image
        // list; the old three-image list could not supply them.
        for (int i = 0; i < colours.length; i++) {
            send("NEXT_WALLPAPER");
            shown.add(wallpaperPixel());
        }
        assertEquals(colours.length, shown.size());
    }

    @Test
    public void anImageThatCannotBeDecodedLeavesTheWallpaper() throws Exception {
        File folder = new File(TestSupport.ext(), "Pictures");
        TestSupport.image(folder, "a.png", 320, 240, Color.RED);
        // b.png holds plain text, so decoding it fails.
        FileOutputStream out = new FileOutputStream(new File(folder, "b.png"));
        out.write("not an image".getBytes());
        out.close();
        prefs().edit().putString("listDirs", folder.getPath()).commit();
        send("NEXT_WALLPAPER");
        // Next and previous each reach the broken image after the red one is set, in either order.
        for (String action : new String[] {"NEXT_WALLPAPER", "NEXT_WALLPAPER", "PREV_WALLPAPER", "PREV_WALLPAPER"}) {
            send(action);
            // A failed decode leaves the red wallpaper in place.
            assertEquals(Color.RED, wallpaperPixel());
        }
    }

    @Test
    public void serviceOffOrNoDefaultDirectory() throws Exception {
        // With default prefs the service is off and no default directory is set. Boot starts
        // nothing, SET_NOSCROLL only toasts and leaves noScroll false, and both wallpaper steps
        // leave the wallpaper unset.
        send(Intent.ACTION_BOOT_COMPLETED);
        assertNull(shadowOf(app).getNextStartedService());
        send("SET_NOSCROLL");
        assertEquals(str(R.string.NoScrollServiceDisabled), toast());
        assertFalse(prefs().getBoolean("noScroll", false));
        send("NEXT_WALLPAPER");
        assertEquals("Default dir not set", toast());
        send("PREV_WALLPAPER");
        assertNull(shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM));
    }
}
