/*
 * Runs NoScrollService from the intent that the boot broadcast starts. While noScroll is on, the
 * service must keep restoring the wallpaper size recorded by the DesiredSize shadow and swap width
 * and height on rotation. It must turn itself off in landscape when noScrollLandscapeOff is set,
 * and stop at once when created with the prefs off. tearDown clears the prefs and waits for the
 * static noScrollThreadStarted flag to drop, so one test's polling thread ends before the next
 * begins.
 */
package com.ixvinor.service;

import static com.ixvinor.TestSupport.idle;
import static com.ixvinor.TestSupport.prefs;
import static com.ixvinor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.Intent;

import com.ixvinor.TestSupport;
import com.ixvinor.TestSupport.DesiredSize;
import com.ixvinor.util.StaticConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesiredSize.class)
public class NoScrollServiceTest {
    private Application app;
    /**
     * Kept so tearDown can destroy the service; it stays null in a test that builds none.
     */
    private ServiceController<NoScrollService> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        DesiredSize.clear();
        app = RuntimeEnvironment.getApplication();
        TestSupport.ext();
        TestSupport.homeApp("com.example.launcher");
    }

    /** Turns the prefs off so the service's polling thread ends, waits for it, destroys the service. */
    @After
    public void tearDown() throws Exception {
        prefs().edit().putBoolean("runNoScrollService", false).putBoolean("noScroll", false).commit();
        // The flag is private and static, so it is read by reflection with a null instance.
        Field started = NoScrollService.class.getDeclaredField("noScrollThreadStarted");
        started.setAccessible(true);
        assertTrue(until(() -> !started.getBoolean(null)));
        if (controller != null) {
            controller.destroy();
        }
    }

    /** Boots with the given prefs and runs the service from the intent the receiver started. */
    private NoScrollService bootService(boolean landscapeOff) {
        prefs().edit().putBoolean("runNoScrollService", true).putBoolean("noScroll", true)
                .putBoolean("noScrollLandscapeOff", landscapeOff).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // Uses the intent the receiver actually started, so the test also checks what boot sends.
        // startCommand passes flags 0 and start id 1.
        Intent intent = shadowOf(app).getNextStartedService();
        controller = Robolectric.buildService(NoScrollService.class, intent).create().startCommand(0, 1);
        return controller.get();
    }

    private void rotate(NoScrollService service, String qualifier) {
        // Changing the qualifiers alters the configuration, but the service still has to be told
        // by hand, as the system would.
        RuntimeEnvironment.setQualifiers(qualifier);
        service.onConfigurationChanged(app.getResources().getConfiguration());
    }

    @Test
    public void keepsTheDisplaySizeWhileNoScrollIsOn() throws Exception {
        NoScrollService service = bootService(false);
        assertTrue(StaticConfig.NOSCROLL_SERVICE);
        assertEquals(320, DesiredSize.width);
        assertEquals(470, DesiredSize.height);
        // Another request overrides the width with 640; the service must put it back to 320.
        WallpaperManager.getInstance(app).suggestDesiredDimensions(640, 470);
        assertTrue(until(() -> DesiredSize.width == 320));
        // In landscape the expected size is swapped to 470 by 320; going back to portrait restores
        // 320 by 470.
        rotate(service, "+land");
        assertTrue(until(() -> DesiredSize.width == 470 && DesiredSize.height == 320));
        rotate(service, "+port");
        assertTrue(until(() -> DesiredSize.width == 320 && DesiredSize.height == 470));
    }

    @Test
    public void scrollsInLandscapeWhenSetTo() throws Exception {
        NoScrollService service = bootService(true);
        // With noScrollLandscapeOff set, rotating to landscape clears both prefs.
        rotate(service, "+land");
        assertFalse(prefs().getBoolean("noScroll", true));
        assertFalse(prefs().getBoolean("runNoScrollService", true));
    }

    @Test
    public void stopsItselfWhenTurnedOff() throws Exception {
        // Built without an intent and with the prefs at their defaults, create alone makes the
        // service stop itself and leaves NOSCROLL_SERVICE false.
        controller = Robolectric.buildService(NoScrollService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(StaticConfig.NOSCROLL_SERVICE);
    }
}
