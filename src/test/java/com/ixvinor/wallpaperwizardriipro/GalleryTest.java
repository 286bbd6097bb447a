/*
 * Drives the folder browsing screens end to end under Robolectric. Each test seeds three camera
 * images in a fake media store. It then walks from the image viewer through the folder list into
 * either the thumbnail gallery or the paged grid. There it works menu items, paging buttons and
 * long-press actions, and checks the static image lists, the thumbnail cache and the action bar
 * titles. Results are passed back by hand from grid to folder list to viewer, so the fields that
 * openFolder fills carry that chain's intents and activities between steps. Thumbnail deletes sent
 * to the media store are recorded so a recycle's purge can be counted.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.GridView;
import android.widget.ListView;

import com.ixvinor.TestSupport;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.util.Image;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    private File camera;
    /**
     * Selection strings of every delete sent to a media URI whose path ends in /thumbnails, in
     * call order; filled by the provider built in setUp.
     */
    private final List<String> thumbnailDeletes = new ArrayList<String>();
    /**
     * Kept by openFolder so a test can relay a pick back through each level with receiveResult:
     * viewer, folder-list intent and activity, and the intent that opened the folder.
     */
    private ActivityImageViewer viewer;
    private Intent dirIntent;
    private ActivityDir dir;
    private Intent folderIntent;

    @Before
    public void setUp() throws Exception {
        // The tests read app state straight from static fields such as ActivityGallery.imageList
        // and AdapterGridViewImage.cacher, so that state is reset before every test.
        TestSupport.resetStatics();
        TestSupport.MediaStoreProvider store = new TestSupport.MediaStoreProvider() {
            @Override
            public int delete(Uri uri, String selection, String[] args) {
                // Only thumbnail-table deletes are recorded; every call still reaches the base
                // provider, so its rows change as usual.
                if (uri.getPath().endsWith("/thumbnails")) {
                    thumbnailDeletes.add(selection);
                }
                return super.delete(uri, selection, args);
            }
        };
        // Registered under the media authority so the app's MediaStore queries and deletes land in
        // this provider.
        ShadowContentResolver.registerProviderInternal("media", store);
        camera = new File(TestSupport.ext(), "DCIM/Camera");
        // Name, date and size orders all differ: dates C2 < C1 < C3, sizes C2 < C3 < C1.
        int[] sides = {200, 20, 100};
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE};
        long[] dates = {1700000000L, 1600000000L, 1750000000L};
        for (int i = 0; i < 3; i++) {
            File file = TestSupport.image(camera, "C" + (i + 1) + ".png", sides[i], sides[i], colors[i]);
            // Both date arguments get the same value here, so every date-based order follows the
            // dates array alone.
            store.add(file, dates[i], dates[i]);
        }
    }

    /**
     * Walks the real navigation path. The listGalleryOption preference decides which activity the
     * folder opens in: "0" gives ActivityGallery and "1" gives ActivityGridView in these tests.
     * The viewer's home item starts the folder list, and tapping its first row starts the folder
     * itself. The wait on dirUpdated comes before pressing home.
     */
    private <T extends Activity> T openFolder(String galleryOption, Class<T> cls) throws Exception {
        TestSupport.prefs().edit().putString("listGalleryOption", galleryOption).commit();
        viewer = TestSupport.startViewer();
        assertTrue(TestSupport.until(() -> ActivityImageViewer.dirUpdated));
        shadowOf(viewer).clickMenuItem(android.R.id.home);
        dirIntent = TestSupport.nextStarted(viewer);
        // Activities are built from copies, so whatever the launched activity does to its intent
        // leaves the stored one unchanged for the later receiveResult.
        dir = Robolectric.buildActivity(ActivityDir.class, new Intent(dirIntent)).setup().get();
        shadowOf((ListView) dir.findViewById(R.id.dirview)).performItemClick(0);
        folderIntent = TestSupport.nextStarted(dir);
        return launch(cls, folderIntent);
    }

    /**
     * Also reopens the same folder intent, which is how gallerySortsAndSizesThumbnails checks a
     * column setting on a fresh launch; TestSupport.idle runs before the activity is returned.
     */
    private static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        T activity = Robolectric.buildActivity(cls, new Intent(intent)).setup().get();
        TestSupport.idle();
        return activity;
    }

    /**
     * Appends a comma after every name, so three images give "C1.png,C2.png,C3.png," and an empty
     * list gives an empty string; list order is kept, which is what the sort checks compare.
     */
    private static String names(List<Image> images) {
        StringBuilder names = new StringBuilder();
        for (Image image : images) {
            names.append(image.getFilename()).append(',');
        }
        return names.toString();
    }

    /**
     * Looks only at the most recently created dialog; tests poll this to wait until the dialog
     * shown by an action or page change has been dismissed.
     */
    private static boolean dialogsClosed() {
        return !ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void gallerySortsAndSizesThumbnails() throws Exception {
        ActivityGallery gallery = openFolder("0", ActivityGallery.class);
        // The folder opens in name-ascending order.
        assertEquals("C1.png,C2.png,C3.png,", names(ActivityGallery.imageList));
        // The five expected strings follow from the fixture data: names descending, names
        // ascending, dates ascending (C2, C1, C3), dates descending, and sizes ascending (sides
        // 20, 100, 200).
        int[] items = {11, 10, 12, 13, 14};
        String[] orders = {"C3.png,C2.png,C1.png,", "C1.png,C2.png,C3.png,", "C2.png,C1.png,C3.png,",
            "C3.png,C1.png,C2.png,", "C2.png,C3.png,C1.png,"};
        for (int i = 0; i < items.length; i++) {
            shadowOf(gallery).clickMenuItem(items[i]);
            assertEquals(orders[i], names(ActivityGallery.imageList));
        }

        // Three columns before any size change.
        assertEquals(3, ((GridView) gallery.findViewById(R.id.ivGridView)).getNumColumns());
        // Item 18 stores GallerySize 5 and shows the re-enter toast; the new column count is
        // checked on a relaunch with the same folder intent.
        shadowOf(gallery).clickMenuItem(18);
        assertEquals(TestSupport.str(R.string.extGalleryAndReenter), TestSupport.toast());
        assertEquals(5, TestSupport.prefs().getInt("GallerySize", 0));
        gallery.finish();
        Activity again = launch(ActivityGallery.class, folderIntent);
        assertEquals(5, ((GridView) again.findViewById(R.id.ivGridView)).getNumColumns());
    }

    @Test
    public void recycleDropsCachedThumbnails() throws Exception {
        ActivityGallery gallery = openFolder("0", ActivityGallery.class);
        Image first = ActivityGallery.imageList.get(0);
        // Thumbnails load in the background, so the test polls until the first image has one
        // before taking a reference to compare against.
        assertTrue(TestSupport.until(() -> !first.isThumbnailNull()));
        Bitmap before = first.getSoftReferenceThumbnail(200, Bitmap.Config.RGB_565);
        shadowOf(gallery).clickMenuItem(15);
        assertTrue(TestSupport.until(GalleryTest::dialogsClosed));
        // After the recycle, the first image has either no thumbnail or a different bitmap object;
        // either shows the old one was dropped.
        assertTrue(first.isThumbnailNull() || first.getSoftReferenceThumbnail(200, Bitmap.Config.RGB_565) != before);
        // One thumbnail delete per image with selection image_id=<key>; the count of 3 matches the
        // three seeded images.
        assertTrue(thumbnailDeletes.contains("image_id=" + first.getImageKey()));
        assertEquals(3, thumbnailDeletes.size());
    }

    @Test
    public void gridPagesForwardAndBackAndReturnsPick() throws Exception {
        // With this setting the grid shows two cells per page, so three images make two pages: C1
        // and C2, then C3.
        TestSupport.prefs().edit().putString("listThumbnailCache", "2").commit();
        ActivityGridView grid = openFolder("1", ActivityGridView.class);
        GridView page = (GridView) grid.findViewById(R.id.ivGridView);
        // Next from page 1 goes to page 2, Next again wraps to page 1, and Previous from page 1
        // wraps to page 2; titles read "current page - page count".
        String[] titles = {"2 - 2", "1 - 2", "2 - 2"};
        int[] buttons = {R.id.btnGVNext, R.id.btnGVNext, R.id.btnGVPrevious};
        // The cacher holds entries only for the cells of the current page; its keys match list
        // positions, as containsKey("2") on the last page shows.
        assertTrue(TestSupport.until(() -> page.getAdapter().getCount() == 2 && AdapterGridViewImage.cacher.size() == 2));
        assertEquals("1 - 2", grid.getSupportActionBar().getTitle());
        for (int i = 0; i < buttons.length; i++) {
            grid.findViewById(buttons[i]).performClick();
            assertEquals(titles[i], grid.getSupportActionBar().getTitle());
            // Page 2 has one cell (three images, two per page) and page 1 has two.
            final int cells = i == 1 ? 2 : 1;
            assertTrue(TestSupport.until(() -> dialogsClosed() && page.getAdapter().getCount() == cells
                    && AdapterGridViewImage.cacher.size() == cells));
        }
        assertTrue(AdapterGridViewImage.cacher.containsKey("2"));

        // Position 0 on page 2 is C3, the third image by name.
        shadowOf(page).performItemClick(0);
        // Results between hand-built activities are relayed manually: grid to folder list, then
        // folder list to viewer, each matched by the intent that started it.
        shadowOf(dir).receiveResult(folderIntent, shadowOf(grid).getResultCode(), shadowOf(grid).getResultIntent());
        shadowOf(viewer).receiveResult(dirIntent, shadowOf(dir).getResultCode(), shadowOf(dir).getResultIntent());
        assertEquals("C3.png", MainView.getCurrentImage().getFilename());
        // Blue is C3's fill colour, so the viewer loaded that file.
        assertEquals(Color.BLUE, ((BitmapDrawable) MainView.iv.getDrawable()).getBitmap().getPixel(2, 2));
    }

    @Test
    public void gridNextAfterListShrankToOnePageShowsIt() throws Exception {
        TestSupport.prefs().edit().putString("listThumbnailCache", "2").commit();
        ActivityGridView grid = openFolder("1", ActivityGridView.class);
        GridView page = (GridView) grid.findViewById(R.id.ivGridView);
        assertTrue(TestSupport.until(() -> AdapterGridViewImage.cacher.size() == 2));
        // Long-press item 3 opens the gallery from the grid. There the first image is deleted
        // (item 1, confirmed), which leaves two images that fit on one page.
        page.getOnItemLongClickListener().onItemLongClick(page, page.getAdapter().getView(0, null, page), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        ActivityGallery gallery = launch(ActivityGallery.class, shadowOf(grid).getNextStartedActivity());
        GridView cells = (GridView) gallery.findViewById(R.id.ivGridView);
        cells.getOnItemLongClickListener().onItemLongClick(cells, cells.getAdapter().getView(0, null, cells), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The grid still holds its two-page state from before the delete; Next has to reload and
        // land on the single page with both remaining cells.
        gallery.finish();
        grid.findViewById(R.id.btnGVNext).performClick();
        assertTrue(TestSupport.until(() -> dialogsClosed() && "1 - 1".equals(grid.getSupportActionBar().getTitle())));
        assertEquals(2, page.getAdapter().getCount());
        assertEquals(2, AdapterGridViewImage.cacher.size());
    }

    @Test
    public void gridSortAndDeleteReloadFirstPage() throws Exception {
        TestSupport.prefs().edit().putString("listThumbnailCache", "2").commit();
        ActivityGridView grid = openFolder("1", ActivityGridView.class);
        GridView page = (GridView) grid.findViewById(R.id.ivGridView);
        // Moving to page 2 first makes the later return to page 1 observable.
        grid.findViewById(R.id.btnGVNext).performClick();
        assertTrue(TestSupport.until(() -> dialogsClosed() && AdapterGridViewImage.cacher.containsKey("2")));
        // Item 11 sorts names descending, as in the gallery sort check, and sends the grid back to
        // the first page: position 0, title "1 - 2", and a cache holding key "0" with two entries.
        shadowOf(grid).clickMenuItem(11);
        assertEquals("C3.png,C2.png,C1.png,", names(AdapterGridViewImage.imageList));
        assertTrue(TestSupport.until(() -> dialogsClosed() && AdapterGridViewImage.cacher.containsKey("0")
                && AdapterGridViewImage.cacher.size() == 2));
        assertEquals(0, AdapterGridViewImage.gridViewPosition);
        assertEquals("1 - 2", grid.getSupportActionBar().getTitle());

        // Deleting the first cell, now C3, leaves two images, so the page total drops to one and
        // that page shows both.
        page.getOnItemLongClickListener().onItemLongClick(page, page.getAdapter().getView(0, null, page), 0, 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(TestSupport.until(() -> dialogsClosed() && AdapterGridViewImage.totalGridViews == 1
                && page.getAdapter().getCount() == 2));
        assertFalse(new File(camera, "C3.png").exists());
        assertEquals("C2.png,C1.png,", names(AdapterGridViewImage.imageList));
        assertEquals("1 - 1", grid.getSupportActionBar().getTitle());
    }
}
