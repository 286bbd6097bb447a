/*
 * Robolectric tests that build the home-screen widget from widget_layout, click its buttons and
 * check the toasts, the notification with id 1, the system wallpaper bitmap, the noScroll
 * preference and the desired width recorded by the DesiredSize shadow. setUp gives every test the
 * same start: three solid 320x240 images in one folder named by listDirs, and a launcher set as
 * home app. Each click drains pending work before the test asserts.
 */
package com.ixvinor.widget;

import static com.ixvinor.TestSupport.idle;
import static com.ixvinor.TestSupport.prefs;
import static com.ixvinor.TestSupport.str;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import com.ixvinor.TestSupport;
import com.ixvinor.TestSupport.DesiredSize;
import com.ixvinor.wallpaperwizardriipro.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = DesiredSize.class)
public class WidgetTest {
    private Application app;
    private NotificationManager notifications;
    private View widget;

    @Before
    public void setUp() throws Exception {
        // DesiredSize keeps its recorded width in static state, so both resets are needed or
        // values from an earlier test would leak into this one.
        TestSupport.resetStatics();
        DesiredSize.clear();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        File folder = new File(TestSupport.ext(), "Pictures");
        TestSupport.image(folder, "a.png", 320, 240, Color.RED);
        TestSupport.image(folder, "b.png", 320, 240, Color.GREEN);
        TestSupport.image(folder, "c.png", 320, 240, Color.BLUE);
        prefs().edit().putString("listDirs", folder.getPath()).putBoolean("runNoScrollService", true).commit();
        TestSupport.homeApp("com.example.launcher");
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        widget = shadowOf(manager).getViewFor(shadowOf(manager).createWidget(WallpaperWidgetProvider.class,
                R.layout.widget_layout));
    }

    /**
     * Resetting toasts first means showedToast sees only toasts raised by this click, and idle
     * lets the broadcast finish before any check.
     */
    private void click(int button) {
        ShadowToast.reset();
        widget.findViewById(button).performClick();
        idle();
    }

    /**
     * Each image is one solid colour, so the centre pixel tells which of red, green or blue is now
     * the wallpaper.
     */
    private int wallpaperPixel() {
        Bitmap b = shadowOf(WallpaperManager.getInstance(app)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    private String notified() {
        // Joins title and text as "title: text" so a test can compare both with one string.
        Notification n = shadowOf(notifications).getNotification(1);
        return n.extras.getString(Notification.EXTRA_TITLE) + ": " + n.extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void buttonsCarryOutTheirBroadcasts() throws Exception {
        click(R.id.buttonNextWallpaper);
        assertTrue(ShadowToast.showedToast(str(R.string.wallpaper)));
        int next = wallpaperPixel();
        click(R.id.buttonPreviousWallpaper);
        assertTrue(ShadowToast.showedToast(str(R.string.wallpaper)));
        // Next, then previous, then next again returns to the first colour, which shows the two
        // buttons step through the list in opposite directions.
        assertNotEquals(next, wallpaperPixel());
        click(R.id.buttonNextWallpaper);
        assertEquals(next, wallpaperPixel());
        click(R.id.buttonNoScroll);
        assertTrue(ShadowToast.showedToast(str(R.string.noScroll)));
        assertEquals(str(R.string.noScroll) + ": " + str(R.string.noScroll), notified());
        assertTrue(prefs().getBoolean("noScroll", false));
        assertEquals(320, DesiredSize.width);
        click(R.id.buttonScroll);
        assertTrue(ShadowToast.showedToast(str(R.string.Scroll)));
        assertEquals(str(R.string.Scroll) + ": " + str(R.string.Scroll), notified());
        assertFalse(prefs().getBoolean("noScroll", true));
        // The requested width goes from 320 under noScroll to 640 once scrolling is restored.
        assertEquals(640, DesiredSize.width);
    }

    @Test
    public void notificationsOffStillSwitchesNoScroll() throws Exception {
        // With notifications off, neither a toast nor a notification appears, yet the noScroll
        // preference still changes.
        prefs().edit().putBoolean("notifications", false).commit();
        click(R.id.buttonNoScroll);
        assertFalse(ShadowToast.showedToast(str(R.string.noScroll)));
        assertEquals(0, shadowOf(notifications).size());
        assertTrue(prefs().getBoolean("noScroll", false));
    }
}
