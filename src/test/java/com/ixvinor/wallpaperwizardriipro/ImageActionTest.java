/*
 * Checks the per-image actions reached by long-press: info, delete, rename, and opening the folder
 * gallery at an image. These are driven from the viewer's thumbnail strip and from the gallery
 * grid. Each test starts from three 64 by 48 camera images (C1 red, C2 green, C3 yellow)
 * registered in a fake media store, with a viewer that has finished its folder scan. The action
 * helper fires the long-press listener and picks an entry, and confirm presses OK and idles.
 * Assertions then look at files on disk, store rows, the viewer's static image lists and the
 * pixels on screen.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageActionTest {
    private static final long NOON_2023_11_14 = 1699963200L;
    /**
     * Seconds in a day; the store dates here are in seconds.
     */
    private static final long DAY = 86400L;
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.YELLOW};
    private final File[] files = new File[3];
    private File camera;
    private TestSupport.MediaStoreProvider store;
    private ActivityImageViewer viewer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        store = TestSupport.MediaStoreProvider.register();
        camera = new File(TestSupport.ext(), "DCIM/Camera");
        for (int i = 0; i < 3; i++) {
            files[i] = TestSupport.image(camera, "C" + (i + 1) + ".png", 64, 48, COLORS[i]);
            // Image i is added i days after the base time and modified 30 days after it was added,
            // so the info dialog has two different dates to show.
            store.add(files[i], NOON_2023_11_14 + i * DAY, NOON_2023_11_14 + (30 + i) * DAY);
        }
        viewer = TestSupport.startViewer();
        assertTrue(TestSupport.until(() -> ActivityImageViewer.dirUpdated));
    }

    /** Long-presses a cell and picks an action: 0 info, 1 delete, 2 rename, 3 gallery. */
    private static void action(AdapterView<?> view, int position, int item) {
        // The listener is called with a freshly built cell view from the adapter, so the cell does
        // not need to be laid out on screen.
        view.getOnItemLongClickListener().onItemLongClick(view, view.getAdapter().getView(position, null, view), position, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void imageInfoFromOptionsShowsDetails() {
        shadowOf(viewer).clickMenuItem(19);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Dialog info = ShadowDialog.getLatestDialog();
        // C1 is shown with key 1; date and dateModified both show the modified time, 30 days after
        // dateAdded.
        assertEquals("1", text(info, R.id.imageKey));
        assertEquals("C1.png", text(info, R.id.displayName));
        assertEquals("2023-12-14", text(info, R.id.date));
        assertEquals("2023-11-14", text(info, R.id.dateAdded));
        assertEquals("2023-12-14", text(info, R.id.dateModified));
        // Size is the file length printed as a double.
        assertEquals(String.valueOf((double) files[0].length()), text(info, R.id.size));
        assertEquals("image/png", text(info, R.id.mimeType));
        assertEquals("48", text(info, R.id.heigth));
        assertEquals("64", text(info, R.id.width));
        assertEquals(camera.getPath(), text(info, R.id.dir));
    }

    @Test
    public void deleteFromStrip() {
        AdapterView<?> strip = ActivityImageViewer.littleImageGallery;
        // Selecting C2 first means that deleting C1 must leave C2 current and on screen.
        strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
        action(strip, 0, 1);
        confirm();
        assertEquals(TestSupport.str(R.string.imageDeleted), TestSupport.toast());
        assertFalse(files[0].exists());
        // The store row is removed as well, leaving two.
        assertEquals(2, store.rows.size());
        assertEquals(2, ActivityImageViewer.littleImageGallery.getAdapter().getCount());
        assertEquals("C2.png", MainView.getCurrentImage().getFilename());
        assertEquals(Color.GREEN, ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap().getPixel(2, 2));

        // Removing C2 from disk outside the app makes the next delete fail: it reports
        // imageNotDeleted and keeps both list entries.
        files[1].delete();
        action(ActivityImageViewer.littleImageGallery, 0, 1);
        confirm();
        assertEquals(TestSupport.str(R.string.imageNotDeleted), TestSupport.toast());
        assertEquals(2, MainView.currentImages.size());
    }

    @Test
    public void renameKeepsExtension() {
        action(ActivityImageViewer.littleImageGallery, 1, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.btnSave).performClick();
        assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
        // An empty name is refused with a toast and the dialog stays open.
        assertTrue(rename.isShowing());

        ((EditText) rename.findViewById(R.id.inputNameEditText)).setText("Sunset");
        // The name is entered without an extension; the app adds .png, moves the file, and updates
        // the list entry and the store path.
        rename.findViewById(R.id.btnSave).performClick();
        assertFalse(files[1].exists());
        assertTrue(new File(camera, "Sunset.png").isFile());
        assertEquals("Sunset.png", MainView.currentImages.get(1).getFilename());
        for (java.util.Map<String, String> row : store.rows) {
            assertFalse(row.get("_data").equals(files[1].getPath()));
        }
    }

    @Test
    public void renameToTakenNameKeepsBothImages() {
        action(ActivityImageViewer.littleImageGallery, 1, 2);
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.inputNameEditText)).setText("C1");
        // C1.png is taken, so nothing is renamed: C2 stays, C1 keeps its red pixels, and the list
        // entry still reads C2.png.
        rename.findViewById(R.id.btnSave).performClick();
        assertTrue(files[1].isFile());
        assertEquals(Color.RED, BitmapFactory.decodeFile(files[0].getPath()).getPixel(2, 2));
        assertEquals("C2.png", MainView.currentImages.get(1).getFilename());
    }

    @Test
    public void galleryItemOpensFolderAtImage() {
        action(ActivityImageViewer.littleImageGallery, 2, 3);
        Intent galleryIntent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.GALLERY", galleryIntent.getAction());
        // The intent carries the pressed strip position.
        assertEquals(2, galleryIntent.getIntExtra("position", -1));
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class, new Intent(galleryIntent)).setup().get();
        // The title is the image count, 3.
        assertEquals("3", gallery.getSupportActionBar().getTitle());
        GridView cells = (GridView) gallery.findViewById(R.id.ivGridView);
        // The cell for the image the gallery opened at has a cyan background.
        assertEquals(Color.CYAN, ((ColorDrawable) cells.getAdapter().getView(2, null, cells).getBackground()).getColor());

        shadowOf(cells).performItemClick(1);
        // The gallery's result is passed back by hand; picking cell 1 makes C2 current in the
        // viewer.
        shadowOf(viewer).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        assertEquals("C2.png", MainView.getCurrentImage().getFilename());
        assertEquals(Color.GREEN, ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap().getPixel(2, 2));
    }

    @Test
    public void deleteFromGallery() {
        action(ActivityImageViewer.littleImageGallery, 0, 3);
        ActivityGallery gallery = Robolectric.buildActivity(ActivityGallery.class,
                new Intent(shadowOf(viewer).getNextStartedActivity())).setup().get();
        GridView cells = (GridView) gallery.findViewById(R.id.ivGridView);
        action(cells, 0, 1);
        confirm();
        assertFalse(files[0].exists());
        assertEquals(2, cells.getAdapter().getCount());
        // Deleting in the gallery also shrinks the viewer's per-folder list for the camera folder.
        assertEquals(2, MainView.dirToPictureImages.get(camera.getPath()).size());
    }
}
