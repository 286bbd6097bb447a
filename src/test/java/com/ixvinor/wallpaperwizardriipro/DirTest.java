/*
 * Exercises the folder list screen ActivityDir, opened from the viewer. It covers showing folders
 * with counts and thumbnails, opening a folder in the gallery or grid, sorting, and excluding,
 * hiding, renaming, deleting and setting a default folder. Each test builds two folders in a stub
 * media store: Camera with three coloured images and Beach with two blue ones. Results flow back
 * by hand from gallery to folder list to viewer through receiveResult, using the intents each
 * screen started. Checks then look at the rows, preferences, the on-disk folders, the media-store
 * rows and the static MainView and ActivityImageViewer state.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvinor.TestSupport;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DirTest {
    /**
     * Colours of C1..C3 in order, so a pixel identifies which Camera image is shown.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.YELLOW};
    private File camera;
    private File beach;
    private TestSupport.MediaStoreProvider store;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        File ext = TestSupport.ext();
        store = TestSupport.MediaStoreProvider.register();
        camera = new File(ext, "DCIM/Camera");
        beach = new File(ext, "Pictures/Beach");
        // The two folders differ in name, media-store dates and folder times, so each sort gives
        // one definite order.
        for (int i = 1; i <= 3; i++) {
            store.add(TestSupport.image(camera, "C" + i + ".png", 64, 48, COLORS[i - 1]), 1700000000L + i, 1700000000L + i);
        }
        for (int i = 1; i <= 2; i++) {
            store.add(TestSupport.image(beach, "B" + i + ".png", 48, 64, Color.BLUE), 1600000000L + i, 1600000000L + i);
        }
        camera.setLastModified(1000000000000L);
        beach.setLastModified(1500000000000L);
    }

    private ActivityDir openDir(ActivityImageViewer viewer, Intent[] dirIntent) throws Exception {
        // The folder list is opened only after the viewer's directory scan has finished.
        assertTrue(TestSupport.until(() -> ActivityImageViewer.dirUpdated));
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        // The started intent is stored in the caller's array, so the test can later hand the
        // folder list's result back to the viewer.
        dirIntent[0] = TestSupport.nextStarted(viewer);
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.DIR", dirIntent[0].getAction());
        return launch(ActivityDir.class, dirIntent[0]);
    }

    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // The activity gets a copy, so the stored intent stays as started for the later
        // receiveResult.
        T activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
        TestSupport.idle();
        return activity;
    }

    private static ListView list(ActivityDir dir) {
        return (ListView) dir.findViewById(R.id.dirview);
    }

    private static String rows(ActivityDir dir) {
        ListView list = list(dir);
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Each row's count text has the form "Name (n)", and the texts are joined with ';'
            // separators.
            rows.append(((TextView) row.findViewById(R.id.txt_numImages)).getText()).append(';');
        }
        return rows.toString();
    }

    /** Long-presses a row, picks an action (0 delete .. 4 set as default) and confirms it if asked. */
    private static void action(ActivityDir dir, int row, int item, boolean confirm) {
        ListView list = list(dir);
        // Row is passed as both position and id, and no row view is needed by the listener.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        if (confirm) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        TestSupport.idle();
    }

    @Test
    public void pickFolderAndImageShowsItInViewer() throws Exception {
        // Option "0" makes a row click open the gallery directly instead of the chooser dialog.
        TestSupport.prefs().edit().putString("listGalleryOption", "0").commit();
        ActivityImageViewer viewer = TestSupport.startViewer();
        Intent[] dirIntent = new Intent[1];
        ActivityDir dir = openDir(viewer, dirIntent);
        // Sorted by name, Beach is row 0 and Camera row 1.
        assertEquals("Beach (2);Camera (3);", rows(dir));
        View row = list(dir).getAdapter().getView(1, null, list(dir));
        assertEquals(camera.getPath(), ((TextView) row.findViewById(R.id.txt_dir)).getText().toString());
        ImageView thumb = (ImageView) row.findViewById(R.id.dirrowImageView);
        // The thumbnail loads in the background; red means it shows C1.
        assertTrue(TestSupport.until(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getPixel(2, 2) == Color.RED));

        shadowOf(list(dir)).performItemClick(1);
        Intent galleryIntent = TestSupport.nextStarted(dir);
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.GALLERY", galleryIntent.getAction());
        ActivityGallery gallery = launch(ActivityGallery.class, galleryIntent);
        // Cell 2 is C3, the yellow image.
        shadowOf((GridView) gallery.findViewById(R.id.ivGridView)).performItemClick(2);
        shadowOf(dir).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        // Receiving the gallery result makes the folder list finish, and its own result is then
        // passed to the viewer.
        assertTrue(dir.isFinishing());
        shadowOf(viewer).receiveResult(dirIntent[0], shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());

        assertEquals("C3.png", MainView.getCurrentImage().getFilename());
        // The viewer now holds the three Camera images and shows C3.
        assertEquals(3, ActivityImageViewer.littleImageGallery.getCount());
        assertEquals(Color.YELLOW, ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap().getPixel(2, 2));
    }

    @Test
    public void folderEmptiedOnDiskIsDroppedAndCancels() throws Exception {
        ActivityImageViewer viewer = TestSupport.startViewer();
        Intent[] dirIntent = new Intent[1];
        ActivityDir dir = openDir(viewer, dirIntent);
        new File(beach, "B1.png").delete();
        new File(beach, "B2.png").delete();
        // Beach's files are gone from disk, but its row still says 2 when it is clicked.
        shadowOf(list(dir)).performItemClick(0);
        // The rescan thread leaves the closing, which clears the rows, to the UI thread.
        for (int i = 0; i < 50 && !dir.isFinishing(); i++) {
            Thread.sleep(20);
        }
        // The loop waits up to about a second without running UI work, so the folder list must not
        // have finished from the rescan thread.
        assertFalse(dir.isFinishing());
        assertEquals(2, list(dir).getAdapter().getCount());
        // Once the UI thread runs, the emptied folder is removed, the rows clear and the screen
        // finishes.
        assertTrue(TestSupport.until(dir::isFinishing));
        assertFalse(MainView.dirToPictureImages.containsKey(beach.getPath()));
        // The two Beach media-store rows are removed, leaving Camera's three.
        assertEquals(3, store.rows.size());
        shadowOf(viewer).receiveResult(dirIntent[0], shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        // The viewer treats this result as a cancel.
        assertEquals(TestSupport.str(R.string.cancel), TestSupport.toast());
    }

    @Test
    public void chooserStoresGridAsDefaultThenGridOpensDirectly() throws Exception {
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        // With no listGalleryOption set, the click shows a chooser dialog, which is found by its
        // gallery-page button.
        shadowOf(list(dir)).performItemClick(0);
        TestSupport.idle();
        Dialog chooser = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.findViewById(R.id.btnGalleryPage) != null) {
                chooser = d;
            }
        }
        ((CheckBox) chooser.findViewById(R.id.setAsDefaultCheckBoxScroll)).performClick();
        chooser.findViewById(R.id.btnGalleryPage).performClick();
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW", TestSupport.nextStarted(dir).getAction());
        // Ticking set-as-default stores "1" alongside opening the grid.
        assertEquals("1", TestSupport.prefs().getString("listGalleryOption", null));

        Preferences.getPrefs(dir);
        shadowOf(list(dir)).performItemClick(1);
        // The next folder click opens the grid directly with no chooser.
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.GRIDVIEW", TestSupport.nextStarted(dir).getAction());
    }

    @Test
    public void sortByNameAndDateBothWays() throws Exception {
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        // Menu items 2..5 sort by name and date in each direction, and each click re-orders the
        // rows at once.
        shadowOf(dir).clickMenuItem(3);
        assertEquals("Camera (3);Beach (2);", rows(dir));
        shadowOf(dir).clickMenuItem(2);
        assertEquals("Beach (2);Camera (3);", rows(dir));
        shadowOf(dir).clickMenuItem(4);
        assertEquals("Camera (3);Beach (2);", rows(dir));
        shadowOf(dir).clickMenuItem(5);
        assertEquals("Beach (2);Camera (3);", rows(dir));
    }

    @Test
    public void excludeHideAndShowExcluded() throws Exception {
        ActivityImageViewer viewer = TestSupport.startViewer();
        ActivityDir dir = openDir(viewer, new Intent[1]);
        // Action 1 on Beach excludes it: the row disappears, a toast names it, and its path is
        // stored in the DirectoryExclude table.
        action(dir, 0, 1, true);
        assertEquals("Camera (3);", rows(dir));
        assertEquals(TestSupport.str(R.string.dirExcluded) + " 'Beach'", TestSupport.toast());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                new File(StaticConfig.cachePath, "WallpaperWizardriiCache.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(beach.getPath(), DatabaseUtils.stringForQuery(db, "select dirname from DirectoryExclude", null));
        db.close();

        // Showing excluded folders brings Beach back among the rows.
        shadowOf(dir).clickMenuItem(R.id.showExcluded);
        assertEquals("Beach (2);Camera (3);", rows(dir));

        // Action 2 on Beach hides it with a .nomedia file in the folder. It stays out of the list
        // after a reopen too.
        action(dir, 0, 2, true);
        assertTrue(new File(beach, ".nomedia").isFile());
        assertEquals("Camera (3);", rows(dir));
        assertEquals("Camera (3);", rows(openDir(viewer, new Intent[1])));
    }

    @Test
    public void renameFolder() throws Exception {
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        // The rename action opens its name dialog without a confirm step.
        action(dir, 0, 3, false);
        Dialog rename = ShadowDialog.getLatestDialog();
        rename.findViewById(R.id.btnSave).performClick();
        // An empty name is refused with a toast and the dialog stays open.
        assertEquals(TestSupport.str(R.string.enterFilename), TestSupport.toast());
        assertTrue(rename.isShowing());

        ((EditText) rename.findViewById(R.id.inputNameEditText)).setText("Sea");
        rename.findViewById(R.id.btnSave).performClick();
        File sea = new File(beach.getParentFile(), "Sea");
        // The folder is moved on disk with its files. The row and the MainView map switch to the
        // new path, and Beach's two media-store rows are removed.
        assertFalse(beach.exists());
        assertTrue(new File(sea, "B1.png").isFile() && new File(sea, "B2.png").isFile());
        assertEquals("Sea (2);Camera (3);", rows(dir));
        assertEquals(2, MainView.dirToPictureImages.get(sea.getPath()).size());
        assertFalse(MainView.dirToPictureImages.containsKey(beach.getPath()));
        assertEquals(3, store.rows.size());
    }

    @Test
    public void deleteFolderButNotAllImages() throws Exception {
        // With this preference an "All-Images" row listing every image comes first.
        TestSupport.prefs().edit().putBoolean("showAllImages", true).commit();
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        assertEquals("All-Images (5);Beach (2);Camera (3);", rows(dir));
        // All-Images cannot be deleted; the refusal leaves every row in place.
        action(dir, 0, 0, true);
        assertEquals(TestSupport.str(R.string.dirNotDeleted), TestSupport.toast());
        assertEquals("All-Images (5);Beach (2);Camera (3);", rows(dir));

        // Deleting Beach removes the folder from disk, from the rows and from the media store.
        action(dir, 1, 0, true);
        assertEquals(TestSupport.str(R.string.dirDeleted), TestSupport.toast());
        assertFalse(beach.exists());
        assertFalse(rows(dir).contains("Beach"));
        assertEquals(3, store.rows.size());
    }

    @Test
    public void emptiedAllImagesKeepsItsActions() throws Exception {
        TestSupport.prefs().edit().putBoolean("showAllImages", true).putString("listGalleryOption", "0").commit();
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        shadowOf(list(dir)).performItemClick(0);
        Intent galleryIntent = TestSupport.nextStarted(dir);
        ActivityGallery gallery = launch(ActivityGallery.class, galleryIntent);
        GridView cells = (GridView) gallery.findViewById(R.id.ivGridView);
        // Action 1 on the first cell, confirmed, is applied once for each of the five images,
        // leaving All-Images with none.
        for (int i = 0; i < 5; i++) {
            cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(0, null, cells), 0, 0);
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            TestSupport.idle();
        }
        gallery.finish();
        shadowOf(dir).receiveResult(galleryIntent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        shadowOf(dir).clickMenuItem(R.id.showExcluded);
        // The emptied All-Images row is still listed, with a count of 0.
        assertTrue(rows(dir).startsWith("All-Images (0);"));
        // Even when empty, All-Images still refuses deletion.
        action(dir, 0, 0, true);
        assertEquals(TestSupport.str(R.string.dirNotDeleted), TestSupport.toast());
    }

    @Test
    public void setAsDefaultIsShownAtNextStart() throws Exception {
        ActivityDir dir = openDir(TestSupport.startViewer(), new Intent[1]);
        // Action 4 on Camera stores its path in listDirs and toasts its name.
        action(dir, 1, 4, true);
        assertEquals(camera.getPath(), TestSupport.prefs().getString("listDirs", null));
        assertEquals(TestSupport.str(R.string.DefaultDirectory) + " 'Camera'", TestSupport.toast());

        // Clears the statics as at a fresh app start, so the next viewer must load the stored
        // default folder.
        TestSupport.resetStatics();
        // The directory scan ends before the viewer resumes, as it does on every later resume.
        org.robolectric.android.controller.ActivityController<ActivityImageViewer> next = Robolectric.buildActivity(
                ActivityImageViewer.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).create();
        assertTrue(TestSupport.until(() -> ActivityImageViewer.dirUpdated));
        next.start().resume().visible();
        // Waits until the latest dialog has been dismissed before checking what the viewer loaded.
        assertTrue(TestSupport.until(() -> !ShadowDialog.getLatestDialog().isShowing()));
        // The viewer opens on the default Camera folder with its three images.
        assertEquals(3, MainView.currentImages.size());
        assertEquals(camera.getPath(), MainView.getCurrentImage().getDir());
    }
}
