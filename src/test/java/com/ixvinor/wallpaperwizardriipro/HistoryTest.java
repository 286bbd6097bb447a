/*
 * Checks the wallpaper history. Setting a wallpaper from the viewer writes a record to the history
 * database under StaticConfig.cachePath, and the count limit drops the oldest record. The history
 * screen lists, sorts, re-applies, saves and deletes records. Tests produce records either through
 * the real set-wallpaper flow (setExact) or by inserting them straight into the table (seed). They
 * then open the history screen from the viewer menu and act on rows through its choice dialog
 * (pick). Records are read back through a fresh table connection every time, so assertions see
 * what was committed.
 */
package com.ixvinor.wallpaperwizardriipro;

import static com.ixvinor.TestSupport.idle;
import static com.ixvinor.TestSupport.prefs;
import static com.ixvinor.TestSupport.str;
import static com.ixvinor.TestSupport.toast;
import static com.ixvinor.TestSupport.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvinor.TestSupport;
import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.database.WallpaperHistoryTable;
import com.ixvinor.util.StaticConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    private File ext;
    private File folder;
    private ActivityImageViewer viewer;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ext = TestSupport.ext();
        folder = new File(ext, "Pictures");
        // Only a.png exists on disk; seeded records may name files that were never written, and
        // the history screen then works from the stored record images.
        TestSupport.image(folder, "a.png", 320, 240, Color.RED);
        // No media store provider is registered here, unlike the gallery tests;
        // historyOffAsksToTurnItOn overrides the history switch.
        prefs().edit().putBoolean("useMediastore", false).putBoolean("wallpaperHistory", true).commit();
    }

    /**
     * Opens its own connection on each call and loads each record's wallpaper and thumbnail before
     * closing, since tests read getWallpaperImage and thumbnails from the returned records after
     * the table is closed.
     */
    private List<WallpaperHistoryRecord> records() {
        WallpaperHistoryTable table = new WallpaperHistoryTable(StaticConfig.cachePath);
        table.open();
        List<WallpaperHistoryRecord> list = table.getAllRecords();
        for (WallpaperHistoryRecord r : list) {
            table.selectWallpaper(r);
            table.selectThumbnail(r);
        }
        table.close();
        return list;
    }

    /**
     * Record times act as a fingerprint of the table: setExact compares them to tell that a new
     * record arrived even when the count limit keeps the row count unchanged.
     */
    private List<String> times() {
        List<String> times = new ArrayList<String>();
        for (WallpaperHistoryRecord r : records()) {
            times.add(r.getTime());
        }
        return times;
    }

    /** Quick set > Exact from the viewer (No-scroll ticked when asked), until the history changes. */
    private void setExact(boolean noScroll, final int rows) throws Exception {
        // Snapshot taken before the set so the wait below can tell a new record from the existing
        // ones.
        final List<String> before = times();
        shadowOf(viewer).clickMenuItem(22);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (noScroll) {
            dialog.findViewById(R.id.checkBoxNoScroll).performClick();
        }
        dialog.findViewById(R.id.btnExact).performClick();
        // The Exact button starts ActivitySetWallpaper for a result; the test builds that activity
        // itself from the captured intent.
        Intent intent = shadowOf(viewer).getNextStartedActivityForResult().intent;
        ActivitySetWallpaper set = Robolectric.buildActivity(ActivitySetWallpaper.class, intent).setup().get();
        // Waits for three conditions together: the set activity is finishing, the times changed,
        // and the table holds rows records. With a limit of 2, the third set keeps two rows, so
        // only the changed times show it ran.
        assertTrue(until(() -> set.isFinishing() && !times().equals(before) && times().size() == rows));
    }

    /**
     * Inserts a record directly, bypassing the set flow. The URI points into Pictures whether or
     * not the file exists, and the type is always Scale. The stored wallpaper is a 64 by 48 bitmap
     * filled with color, so pixel checks after a re-set or save can tell records apart by colour.
     */
    private void seed(String name, String time, String scroll, int color) {
        WallpaperHistoryRecord r = new WallpaperHistoryRecord();
        r.setFilename(Uri.fromFile(new File(folder, name)));
        r.setTime(time);
        r.setScrollSetting(scroll);
        r.setWallpaperType("Scale");
        r.setBackgroundColor(color);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        r.setWallpaperImage(b);
        WallpaperHistoryTable table = new WallpaperHistoryTable(StaticConfig.cachePath);
        table.open();
        table.insert(r);
        table.close();
    }

    private ActivityHistory openHistory() {
        shadowOf(viewer).clickMenuItem(20);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        // visible() attaches the activity to a window so the ListView lays out its rows and
        // getChildAt can return them.
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class, intent).setup().visible().get();
        idle();
        return history;
    }

    private ListView list(ActivityHistory history) {
        return (ListView) history.findViewById(R.id.historyListView);
    }

    /** Taps row position and picks item (0 delete, 1 save, 2 set), then OK. */
    private void pick(ActivityHistory history, int position, int item) {
        shadowOf(list(history)).performItemClick(position);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void setWallpaperIsRecorded() throws Exception {
        viewer = TestSupport.startViewer();
        setExact(false, 1);
        WallpaperHistoryRecord r = records().get(0);
        assertEquals(Uri.fromFile(new File(folder, "a.png")).toString(), r.getFilename());
        assertTrue(r.getTime().matches("\\d{8}T\\d{6}"));
        // Without the no-scroll box ticked the record says Scroll; Exact and black are what this
        // flow records.
        assertEquals("Scroll", r.getScrollSetting());
        assertEquals("Exact", r.getWallpaperType());
        assertEquals(Color.BLACK, r.getBackgroundColor());
        Bitmap set = shadowOf(WallpaperManager.getInstance(viewer)).getBitmap(WallpaperManager.FLAG_SYSTEM);
        // The stored image has the same content as the system wallpaper the WallpaperManager now
        // holds.
        assertTrue(set.sameAs(r.getWallpaperImage()));
        Bitmap thumb = r.getSoftReferenceThumbnail(StaticConfig.cachePath);
        // The thumbnail is 200 by 200 although the source image is 320 by 240.
        assertEquals(200, thumb.getWidth());
        assertEquals(200, thumb.getHeight());
    }

    @Test
    public void oldestIsDroppedPastTheCountAndNoScrollIsNoted() throws Exception {
        // Limit of two records, so the third set must push out the first.
        prefs().edit().putInt("wallpaperHistoryCount", 2).commit();
        viewer = TestSupport.startViewer();
        setExact(false, 1);
        String oldest = times().get(0);
        // The pause keeps the record times apart, since they have whole-second resolution and
        // setExact waits for a change in times.
        SystemClock.sleep(2000);
        setExact(false, 2);
        SystemClock.sleep(2000);
        setExact(true, 2);
        List<WallpaperHistoryRecord> records = records();
        assertFalse(times().contains(oldest));
        // The newest record is from the third set, the one with No Scroll ticked; the fixed-width
        // time format makes string order match time order.
        assertEquals("No Scroll", Collections.max(records, (x, y) -> x.getTime().compareTo(y.getTime())).getScrollSetting());
    }

    @Test
    public void historyListsAndSortsRecords() throws Exception {
        viewer = TestSupport.startViewer();
        // Seeded times rise b, a, c, so time order and name order differ.
        seed("b.png", "20240101T000000", "Scroll", Color.BLUE);
        seed("a.png", "20240102T000000", "No Scroll", Color.BLACK);
        seed("c.png", "20240103T000000", "Scroll", Color.GREEN);
        ActivityHistory history = openHistory();
        ListView list = list(history);
        assertEquals(3, list.getAdapter().getCount());
        // The first row is b.png, the earliest time, so the list opens in time order.
        View row = list.getChildAt(0);
        assertEquals("b.png", ((TextView) row.findViewById(R.id.filenameTextView)).getText().toString());
        assertEquals("Scroll", ((TextView) row.findViewById(R.id.scrollSettingTextView)).getText().toString());
        assertEquals("Scale", ((TextView) row.findViewById(R.id.wallpaperTypeTextView)).getText().toString());
        // The colour is shown as #RRGGBB without alpha, so Color.BLUE reads #0000FF.
        assertEquals("#0000FF", ((TextView) row.findViewById(R.id.backgroundColorTextView)).getText().toString());
        ImageView thumb = (ImageView) row.findViewById(R.id.historyrowImageView);
        // Row thumbnails load asynchronously; the wait ends once a bitmap 200 pixels wide is set.
        assertTrue(until(() -> thumb.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) thumb.getDrawable()).getBitmap().getWidth() == 200));
        // Menu items 2 and 3 give names ascending, then descending.
        shadowOf(history).clickMenuItem(2);
        assertEquals("a.png b.png c.png", names(list));
        shadowOf(history).clickMenuItem(3);
        assertEquals("c.png b.png a.png", names(list));
    }

    /**
     * Space-separated short filenames in adapter order, read from adapter items rather than row
     * views, so rows that are not laid out are covered too.
     */
    private String names(ListView list) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            s.append(i > 0 ? " " : "").append(((WallpaperHistoryRecord) list.getAdapter().getItem(i)).getFilenameOnly());
        }
        return s.toString();
    }

    @Test
    public void recordIsSetAgainWithItsScrollMode() throws Exception {
        // The service flag starts on so the test can see it switched off after a Scroll record is
        // applied.
        prefs().edit().putBoolean("runNoScrollService", true).commit();
        viewer = TestSupport.startViewer();
        seed("a.png", "20240101T000000", "No Scroll", Color.BLUE);
        seed("b.png", "20240102T000000", "Scroll", Color.GREEN);
        ActivityHistory history = openHistory();
        WallpaperManager wm = WallpaperManager.getInstance(history);
        // Row 0 is a.png, a No Scroll record filled blue; applying it turns noScroll on.
        pick(history, 0, 2);
        assertTrue(until(() -> str(R.string.set).equals(toast())));
        assertEquals(Color.BLUE, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
        assertTrue(prefs().getBoolean("noScroll", false));
        // Row 1 is b.png, Scroll and green; b.png was never written to disk, so the green
        // wallpaper comes from the stored record image.
        pick(history, 1, 2);
        assertTrue(until(() -> !prefs().getBoolean("noScroll", true)));
        assertEquals(Color.GREEN, shadowOf(wm).getBitmap(WallpaperManager.FLAG_SYSTEM).getPixel(10, 10));
        // Applying a Scroll record also switches runNoScrollService off.
        assertFalse(prefs().getBoolean("runNoScrollService", true));
    }

    @Test
    public void recordIsSavedToAFile() throws Exception {
        viewer = TestSupport.startViewer();
        seed("a.png", "20240101T000000", "Scroll", Color.BLUE);
        ActivityHistory history = openHistory();
        pick(history, 0, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty name is refused with a toast, and the same dialog then accepts a name.
        dialog.findViewById(R.id.btnSave).performClick();
        assertEquals(str(R.string.enterFilename), toast());
        ((EditText) dialog.findViewById(R.id.inputNameEditText)).setText("kept");
        dialog.findViewById(R.id.btnSave).performClick();
        // Saved images go to WallpaperWizardrii under external storage, named as entered plus
        // .png; the toast reports the full path once the file is written.
        File file = new File(ext, "WallpaperWizardrii/kept.png");
        assertTrue(until(() -> file.getPath().equals(toast())));
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(file.getPath()).getPixel(1, 1));
    }

    @Test
    public void recordIsDeleted() throws Exception {
        viewer = TestSupport.startViewer();
        seed("a.png", "20240101T000000", "Scroll", Color.BLUE);
        seed("b.png", "20240102T000000", "Scroll", Color.RED);
        ActivityHistory history = openHistory();
        // Deleting row 0 (a.png) updates both the list and the table, leaving only b.png.
        pick(history, 0, 0);
        assertTrue(until(() -> str(R.string.imageDeleted).equals(toast())));
        assertEquals(1, list(history).getAdapter().getCount());
        assertEquals(1, records().size());
        assertEquals("b.png", records().get(0).getFilenameOnly());
    }

    @Test
    public void allRecordsAreSavedThenDeleted() throws Exception {
        viewer = TestSupport.startViewer();
        seed("a.png", "20240101T000000", "Scroll", Color.BLUE);
        seed("b.png", "20240102T000000", "Scroll", Color.RED);
        ActivityHistory history = openHistory();
        shadowOf(history).clickMenuItem(R.id.saveAll);
        File dir = new File(ext, "WallpaperWizardrii");
        // The folder toast comes right away, but the files are written afterwards, so the test
        // waits for two files and for the history worker threads to end before deleting
        // everything.
        assertEquals(dir.getPath(), toast());
        assertTrue(until(() -> dir.list() != null && dir.list().length == 2 && historyThreadsDone()));
        shadowOf(history).clickMenuItem(R.id.deleteAll);
        // Delete-all empties the list at once, while the table empties later, hence the wait.
        assertEquals(0, list(history).getAdapter().getCount());
        assertTrue(until(() -> records().isEmpty()));
    }

    /**
     * True when no live thread has a stack frame in a nested or anonymous class of
     * ActivityHistory, judged by class-name prefix. A thread counts as busy even if that frame is
     * blocked or waiting.
     */
    private static boolean historyThreadsDone() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(ActivityHistory.class.getName() + "$")) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void historyOffAsksToTurnItOn() throws Exception {
        prefs().edit().putBoolean("wallpaperHistory", false).commit();
        viewer = TestSupport.startViewer();
        shadowOf(viewer).clickMenuItem(20);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // With history off, menu 20 only asks, using the history label plus a question mark, and
        // starts nothing until answered.
        assertEquals(str(R.string.WallpaperHistoryText) + "?", shadowOf(ask).getMessage().toString());
        assertNull(shadowOf(viewer).getNextStartedActivity());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(prefs().getBoolean("wallpaperHistory", false));
        // A second route into history: long-press the main image, choose item 1, then press the
        // history button in the dialog that opens.
        MainView.iv.performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnWallpaperHistory).performClick();
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.HISTORY", intent.getAction());
        // The history screen receives the cache path through the cachePath extra.
        assertEquals(StaticConfig.cachePath, intent.getStringExtra("cachePath"));
    }
}
