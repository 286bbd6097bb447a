/*
 * Collects the shared test steps for the Robolectric tests. resetStatics snapshots every settable
 * static of the compiled app classes on its first call, then writes those values back on every
 * call, so app state kept in statics does not leak between tests. idle and until pump the main
 * looper while watching the AsyncTask pool, and nextStarted builds on until. MediaStoreProvider
 * keeps its rows in a public list that tests fill with add() and read back. The WallpaperManager
 * shadows are static classes chosen in a test's Robolectric configuration; DesiredSize keeps its
 * size in static fields shared by all instances.
 */
package com.ixvinor;

import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.ixvinor.wallpaperwizardriipro.ActivityImageViewer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shared test steps: storage, images, preferences, the app's statics, waiting for its background
 * work, and stand-ins for parts of the device: a MediaStore that serves rows for files the tests
 * add, a HOME launcher and two WallpaperManager shadows.
 */
public final class TestSupport {
    /**
     * Empty until the first resetStatics call, which fills it. Later calls reuse it, so the values
     * seen at that first moment are the baseline for every test.
     */
    private static final Map<Field, Object> initialStatics = new HashMap<Field, Object>();

    private TestSupport() {
    }

    /** Puts every non-final static of the app's classes back to its value before the first test. */
    public static void resetStatics() throws Exception {
        if (initialStatics.isEmpty()) {
            // The path is relative to the working directory, so the tests must run where the
            // compiled classes lie under target/classes.
            collect(new File("target/classes/com/ixvinor"), "com.ixvinor");
        }
        for (Map.Entry<Field, Object> e : initialStatics.entrySet()) {
            // null is the receiver for a static field; collect has already made the field
            // accessible.
            e.getKey().set(null, e.getValue());
        }
    }

    private static void collect(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                collect(f, pkg + "." + name);
            } else if (name.endsWith(".class") && !pkg.startsWith("com.ixvinor.wallpaperwizardriipro.R")
                    && !name.startsWith("R.") && !name.startsWith("R$")) {
                // Removes the six characters of ".class". Nested classes such as Foo$1 load too,
                // and initialising them runs their static initialisers first, so the snapshot
                // holds the values after initialisation.
                Class<?> c = Class.forName(pkg + "." + name.substring(0, name.length() - 6), true,
                        TestSupport.class.getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    // Final statics are left out because reflection cannot write them back, and
                    // synthetic ones because the compiler generates them.
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !field.isSynthetic()) {
                        field.setAccessible(true);
                        initialStatics.put(field, field.get(null));
                    }
                }
            }
        }
    }

    /** Mounts external storage and returns its root. */
    public static File ext() {
        // Sets the state before returning, so any app code that checks for mounted storage passes.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return Environment.getExternalStorageDirectory();
    }

    /** Writes a solid PNG of the given size. */
    public static File image(File dir, String name, int width, int height, int color) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // PNG ignores the quality value; the file is always lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return file;
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static String str(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Starts the viewer from the given intent and waits for its directory scan. */
    public static ActivityImageViewer startViewer(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then waits for the
        // scan that this starts.
        ActivityImageViewer viewer = Robolectric.buildActivity(ActivityImageViewer.class, intent).setup().get();
        idle();
        return viewer;
    }

    public static ActivityImageViewer startViewer() {
        return startViewer(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Runs the main looper until the AsyncTask pool is idle. */
    public static void idle() {
        // Up to 500 rounds of 20 ms, about ten seconds; if the pool is still busy it returns
        // without failing.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!asyncTasksBusy()) {
                // One more pass delivers whatever the finished background work posted to the main
                // thread, such as onPostExecute.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
            sleep(20);
        }
    }

    /** A pool thread that is not waiting for work may be about to run a task it was just given. */
    private static boolean asyncTasksBusy() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        if (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) {
            return true;
        }
        // The platform names its pool threads "AsyncTask #n". Any such thread that is not parked
        // is counted as busy, which covers a task handed over but not yet counted as active.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Thread.State state = thread.getState();
            if (thread.getName().startsWith("AsyncTask #") && state != Thread.State.WAITING
                    && state != Thread.State.TIMED_WAITING) {
                return true;
            }
        }
        return false;
    }

    /** Idles until the condition holds, for at most ten seconds. */
    public static boolean until(Callable<Boolean> condition) throws Exception {
        // Each round calls idle() first, and that call can itself wait for the pool before the
        // condition is tested.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.call()) {
                return true;
            }
            sleep(20);
        }
        return false;
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so callers can still see it; the waiting loop goes on.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Serves the "media" authority: image rows added with add(), matched by "column = value"
     * selections, and empty results for every other table.
     */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * The column set used when a query passes no projection.
         */
        private static final String[] COLUMNS = {"_id", "_data", "datetaken", "date_added", "date_modified",
            "_display_name", "mime_type", "_size", "title", "description", "latitude", "longitude",
            "orientation", "mini_thumb_magic"};
        /**
         * Matches terms of the form name = value, where value is a quoted literal, a ? placeholder
         * or a bare token. Example: "_data = ?" takes the next argument and "_id = '3'" compares
         * with 3.
         */
        private static final Pattern TERM = Pattern.compile("(\\w+)\\s*=\\s*('[^']*'|\\?|[^\\s]+)");
        /**
         * Public so tests can inspect or edit the rows directly. Each _id is the list size plus
         * one, so an id can be reused after a delete.
         */
        public final List<Map<String, String>> rows = new ArrayList<Map<String, String>>();

        public static MediaStoreProvider register() {
            MediaStoreProvider provider = new MediaStoreProvider();
            ShadowContentResolver.registerProviderInternal("media", provider);
            return provider;
        }

        /** Adds a row for the file with the given dates in seconds, as the MediaStore keeps them. */
        public Map<String, String> add(File file, long dateAddedSeconds, long dateModifiedSeconds) {
            Map<String, String> row = new HashMap<String, String>();
            row.put("_id", String.valueOf(rows.size() + 1));
            row.put("_data", file.getAbsolutePath());
            // datetaken is in milliseconds while the two date columns are in seconds. Example:
            // 1000 seconds gives "1000000".
            row.put("datetaken", String.valueOf(dateModifiedSeconds * 1000));
            row.put("date_added", String.valueOf(dateAddedSeconds));
            row.put("date_modified", String.valueOf(dateModifiedSeconds));
            row.put("_display_name", file.getName());
            row.put("mime_type", "image/png");
            row.put("_size", String.valueOf(file.length()));
            row.put("title", file.getName());
            row.put("orientation", "0");
            rows.add(row);
            return row;
        }

        private boolean matches(Map<String, String> row, String selection, String[] args) {
            if (selection == null) {
                return true;
            }
            Matcher m = TERM.matcher(selection);
            int arg = 0;
            while (m.find()) {
                String value = m.group(2);
                // Each ? takes the next argument in order. Values are compared as strings, so
                // numbers must be formatted exactly as stored, and a column the row lacks never
                // matches.
                value = value.equals("?") ? args[arg++] : value.replace("'", "");
                // Every term must match, whatever words join them in the selection.
                if (!value.equals(row.get(m.group(1)))) {
                    return false;
                }
            }
            return true;
        }

        private boolean isImages(Uri uri) {
            return uri.getPath() != null && uri.getPath().endsWith("/images/media");
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            String[] columns = projection != null ? projection : COLUMNS;
            MatrixCursor cursor = new MatrixCursor(columns);
            if (isImages(uri)) {
                for (Map<String, String> row : rows) {
                    if (matches(row, selection, args)) {
                        Object[] values = new Object[columns.length];
                        for (int i = 0; i < columns.length; i++) {
                            // A requested column the row does not hold is returned as null.
                            values[i] = row.get(columns[i]);
                        }
                        cursor.addRow(values);
                    }
                }
            }
            return cursor;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            int deleted = 0;
            if (isImages(uri)) {
                for (int i = 0; i < rows.size(); i++) {
                    if (matches(rows.get(i), selection, args)) {
                        // Steps i back so the row that shifts into this slot is tested too.
                        rows.remove(i--);
                        deleted++;
                    }
                }
            }
            return deleted;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** getDrawable gives the wallpaper that was set, as on a device; Robolectric leaves it null. */
    @Implements(WallpaperManager.class)
    public static class CurrentWallpaperShadow extends ShadowWallpaperManager {
        @Implementation
        protected Drawable getDrawable() {
            // Reads the system wallpaper bitmap that the parent shadow kept when the wallpaper was
            // set.
            Bitmap bitmap = getBitmap(WallpaperManager.FLAG_SYSTEM);
            return bitmap == null ? null : new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), bitmap);
        }
    }

    /** Adds a launcher that resolves as the default HOME activity, as on a device with one set. */
    public static void homeApp(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Home";
        // Registers the info for the HOME intent, so resolving that intent returns this package.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), info);
    }

    /**
     * WallpaperManager that keeps the size given to suggestDesiredDimensions and reports it as the
     * desired minimum size, as the platform does. Use with @Config(shadows = DesiredSize.class) and
     * call clear() in @Before.
     */
    @Implements(WallpaperManager.class)
    public static class DesiredSize extends ShadowWallpaperManager {
        /**
         * Volatile because app code may set the size on a background thread while the test thread
         * reads it. Because the field is static, clear() must reset it between tests.
         */
        public static volatile int width;
        public static volatile int height;

        @Implementation
        protected void suggestDesiredDimensions(int minimumWidth, int minimumHeight) {
            width = minimumWidth;
            height = minimumHeight;
        }

        @Implementation
        protected int getDesiredMinimumWidth() {
            return width;
        }

        @Implementation
        protected int getDesiredMinimumHeight() {
            return height;
        }

        public static void clear() {
            width = 0;
            height = 0;
        }
    }

    /** Idles until the activity has started another one (possibly from a thread); returns its intent. */
    public static Intent nextStarted(final android.app.Activity activity) throws Exception {
        // A one-slot array lets the anonymous Callable hand its result out. If until() times out
        // the slot stays null, and that null is returned.
        final Intent[] started = new Intent[1];
        until(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent it returns, so each started activity
                // is reported once.
                return (started[0] = shadowOf(activity).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }
}
