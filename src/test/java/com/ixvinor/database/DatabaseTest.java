/*
 * Checks the SQLite tables kept in a cache folder on external storage. The tests cover creating
 * and reopening the shared database file, a package name that must be unique, and a version 1 to 2
 * upgrade through the app helper. They also check that a newer file is refused, that the folder
 * survives a concurrent mkdirs, and that bad paths surface as SQLiteException. setUp resets the
 * app statics and mounts storage before each test.
 */
package com.ixvinor.database;

import static org.junit.Assert.*;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.ixvinor.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.concurrent.CyclicBarrier;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private String cache;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        // The folder does not exist yet; the first open must create it together with the database
        // file.
        cache = new File(TestSupport.ext(), "Android/data/com.ixvinor.wallpaperwizardriipro/cache").getPath();
    }

    private static HomeAppWallpaperInfoRecord record(String pkg, int width, int height) {
        HomeAppWallpaperInfoRecord record = new HomeAppWallpaperInfoRecord();
        record.setPackageName(pkg);
        record.setWidth(width);
        record.setHeight(height);
        return record;
    }

    @Test
    public void cacheDatabaseIsCreatedReopenedAndUpgradedInTheCacheFolder() throws Exception {
        HomeAppWallpaperInfoTable homeApps = new HomeAppWallpaperInfoTable(cache);
        homeApps.open();
        assertTrue(new File(cache, "WallpaperWizardriiCache.db").isFile());
        assertFalse(homeApps.selectUnique("launcher").isValid());
        assertEquals(1, homeApps.insert(record("launcher", 640, 480)));
        // A second row with the same package is refused with -1, and the reopened check below
        // still finds the first row's 640 by 480.
        assertEquals(-1, homeApps.insert(record("launcher", 1, 1)));
        homeApps.close();

        homeApps.open();
        HomeAppWallpaperInfoRecord stored = homeApps.selectUnique("launcher");
        assertTrue(stored.isValid());
        assertEquals(640, stored.getWidth());
        assertEquals(480, stored.getHeight());
        // Uses the same database file; a new table starts with no rows.
        DirectoryExcludeTable excludes = new DirectoryExcludeTable(cache);
        excludes.open();
        assertEquals(0, excludes.getAllRecords().size());
        excludes.close();
        homeApps.close();
        // Another thread (the wallpaper file writer) may make the folder at the same moment.
        for (int i = 0; i < 100; i++) {
            File folder = new File(cache, "race" + i + "/cache");
            // The barrier releases both threads together, so mkdirs and open race over a fresh
            // folder in each of the 100 rounds.
            CyclicBarrier start = new CyclicBarrier(2);
            Thread writer = new Thread(() -> {
                try {
                    start.await();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                folder.mkdirs();
            });
            writer.start();
            DirectoryExcludeTable table = new DirectoryExcludeTable(folder.getPath());
            start.await();
            table.open();
            table.close();
            writer.join();
        }

        final WWExternalStorageSQLiteHelper app = new WWExternalStorageSQLiteHelper(cache);
        // A version 2 helper on the same file must go to onUpgrade, never onCreate. The zero row
        // count checked afterwards shows the app's upgrade leaves the table empty even though a
        // row was stored.
        SDCardSQLiteOpenHelper later = new SDCardSQLiteOpenHelper(cache, "WallpaperWizardriiCache.db", null, 2) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                fail("the file exists");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                assertEquals(1, oldVersion);
                assertEquals(2, newVersion);
                app.onUpgrade(db, oldVersion, newVersion);
            }
        };
        SQLiteDatabase db = later.getWritableDatabase();
        assertEquals(2, db.getVersion());
        assertEquals(0, db.query(HomeAppWallpaperInfoTable.TABLE_NAME, null, null, null, null, null, null).getCount());
        later.close();
        try {
            // The version 1 table opening the now version 2 file must throw rather than downgrade
            // it.
            homeApps.open();
            fail("a newer file is not downgraded");
        } catch (SQLiteException expected) {
        }
    }

    @Test
    public void failuresToOpenComeOutAsSQLiteException() throws Exception {
        // A plain file at the cache path blocks the folder. The three paths tried are null, that
        // file, and a folder under it.
        File blocker = new File(cache);
        blocker.getParentFile().mkdirs();
        assertTrue(blocker.createNewFile());
        for (String path : new String[] {null, blocker.getPath(), new File(blocker, "sub").getPath()}) {
            try {
                new HomeAppWallpaperInfoTable(path).open();
                fail(path);
            } catch (SQLiteException expected) {
            }
        }
    }
}
