/*
 * Asserts nothing. It seeds N 320x240 PNGs, registers each with the fake MediaStore, starts the
 * viewer, and reports its state on standard output.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;

import com.ixvinor.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Starts the app as its host does: the launcher activity from its MAIN intent, with external
 * storage mounted, the MediaStore serving the images in a folder on it (-Dimages=N, default 3),
 * and prints what the screen then shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        TestSupport.resetStatics();
        File folder = new File(TestSupport.ext(), "DCIM/Camera");
        TestSupport.MediaStoreProvider mediaStore = TestSupport.MediaStoreProvider.register();
        // A count of zero leaves the folder empty; a value that is not a number stops the run.
        int count = Integer.parseInt(System.getProperty("images", "3"));
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < count; i++) {
            // Colours cycle red, green, blue by i % 3, so any count works; files are named IMG_1
            // upward.
            File file = TestSupport.image(folder, "IMG_" + (i + 1) + ".png", 320, 240, colors[i % 3]);
            // Each row's timestamps are offset by i, so no two rows share them.
            mediaStore.add(file, 1700000000L + i, 1700000000L + i);
        }

        ActivityImageViewer viewer = TestSupport.startViewer();

        System.out.println("title      : " + viewer.getSupportActionBar().getTitle());
        System.out.println("subtitle   : " + viewer.getSupportActionBar().getSubtitle());
        System.out.println("thumbnails : " + ActivityImageViewer.littleImageGallery.getCount());
        // The resource id tells the placeholder drawables apart; anything else is reported as the
        // image.
        int picture = shadowOf(MainView.iv.getDrawable()).getCreatedFromResId();
        System.out.println("picture    : " + (picture == R.drawable.nofile ? "no-file picture"
                : picture == R.drawable.badfile ? "bad-file picture" : "the image"));
        System.out.println("toast      : " + TestSupport.toast());
    }
}
