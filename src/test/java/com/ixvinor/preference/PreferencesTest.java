package com.ixvinor.preference;

import static com.ixvinor.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.actionbarsherlock.internal.view.menu.ActionMenuItem;
import com.ixvinor.TestSupport;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.service.NoScrollService;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.wallpaperwizardriipro.ActivityDir;
import com.ixvinor.wallpaperwizardriipro.ActivityImageViewer;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File ext;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        ext = ext();
    }

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    private static void menu(ActivityImageViewer viewer, int id) {
        viewer.onOptionsItemSelected(new ActionMenuItem(viewer, 0, id, 0, 0, ""));
    }

    /** The viewer's menu Preferences, as the user picks it once the directory scan is done. */
    private static Preferences openPreferences(ActivityImageViewer viewer) throws Exception {
        assertTrue(until(() -> ActivityImageViewer.dirUpdated));
        menu(viewer, R.id.preferences);
        Intent intent = shadowOf(viewer).getNextStartedActivity();
        assertEquals("com.ixvinor.wallpaperwizardriipro.action.PREFERENCES", intent.getAction());
        return Robolectric.buildActivity(Preferences.class, intent).setup().get();
    }

    /** A new process: statics back to their start values, then the launcher start. */
    private static ActivityImageViewer restart() throws Exception {
        TestSupport.resetStatics();
        return startViewer();
    }

    /** Taps the row, as the preference list does. */
    private static void click(Preferences prefs, String key) {
        PreferenceScreen screen = prefs.getPreferenceScreen();
        ListAdapter rows = screen.getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == prefs.findPreference(key)) {
                screen.onItemClick(null, null, i, 0);
                return;
            }
        }
        fail(key);
    }

    /** Taps the list row and then the entry; the dismiss it posts to the window is run here. */
    private static void choose(Preferences prefs, String key, String value) {
        click(prefs, key);
        ListPreference list = (ListPreference) prefs.findPreference(key);
        int i = list.findIndexOfValue(value);
        assertTrue(value, i >= 0);
        ((AlertDialog) list.getDialog()).getListView().performItemClick(null, i, i);
        list.getDialog().dismiss();
        idle();
    }

    /** Taps the row, types into inputname_dialog and saves. */
    private static void type(Preferences prefs, String key, String text) {
        click(prefs, key);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.inputNameEditText)).setText(text);
        dialog.findViewById(R.id.btnSave).performClick();
    }

    private static void assertAllIn(File dir, List<?> images, int count) {
        assertEquals(count, images.size());
        for (Object image : images) {
            assertEquals(dir.getPath(), ((com.ixvinor.util.Image) image).getDir());
        }
    }

    @Test
    public void defaultDirectoryFromListOrTypedAndExtraSearchDirectory() throws Exception {
        image(new File(ext, "A"), "a.png", 40, 30, 0xffff0000);
        File b = new File(ext, "B");
        image(b, "b1.png", 40, 30, 0xff00ff00);
        image(b, "b2.png", 40, 30, 0xff0000ff);
        File extra = tmp.newFolder("extra");
        image(extra, "x.png", 40, 30, 0xff00ffff);
        prefs().edit().putBoolean("useMediastore", false).commit();

        Preferences prefs = openPreferences(startViewer());
        ListPreference dirs = (ListPreference) prefs.findPreference("listDirs");
        assertTrue(Arrays.asList(dirs.getEntries()).containsAll(Arrays.asList("A", "B", "All-Images")));
        assertFalse(Arrays.asList(dirs.getEntryValues()).contains(extra.getPath()));
        type(prefs, "manualSearchDir", "");
        assertEquals(str(R.string.Dir), toast());
        assertFalse(prefs().contains("searchDir"));
        type(prefs, "manualSearchDir", extra.getPath());
        assertEquals(extra.getPath(), prefs.findPreference("manualSearchDir").getSummary());
        choose(prefs, "listDirs", b.getPath());

        ActivityImageViewer viewer = restart();
        assertAllIn(b, MainView.currentImages, 2);
        prefs = openPreferences(viewer);
        assertAllIn(extra, MainView.dirToPictureImages.get(extra.getPath()), 1);
        assertTrue(Arrays.asList(((ListPreference) prefs.findPreference("listDirs")).getEntryValues())
                .contains(extra.getPath()));
        type(prefs, "manualDefaultDir", "");
        assertEquals(str(R.string.Dir), toast());
        assertEquals(b.getPath(), prefs().getString("listDirs", null));
        type(prefs, "manualDefaultDir", extra.getPath());

        viewer = restart();
        assertAllIn(extra, MainView.currentImages, 1);
        assertEquals("x.png", viewer.getSupportActionBar().getTitle());
    }

    @Test
    public void imageSourceSwitchReloadsTheViewerOnReturn() throws Exception {
        MediaStoreProvider.register().add(image(new File(ext, "DCIM"), "m.png", 40, 30, 0xffff0000), 1, 1);
        File walk = new File(ext, "Walk");
        image(walk, "w.png", 40, 30, 0xff00ff00);
        ActivityController<ActivityImageViewer> viewer = Robolectric.buildActivity(ActivityImageViewer.class, launcher()).setup();
        idle();
        assertEquals(1, MainView.allPictures.size());

        Preferences prefs = openPreferences(viewer.get());
        viewer.pause().stop();
        click(prefs, "useMediastore");
        assertFalse(prefs().getBoolean("useMediastore", true));
        prefs.finish();
        viewer.restart().resume();
        assertTrue(until(() -> MainView.dirToPictureImages.containsKey(walk.getPath())));
        assertEquals(2, MainView.allPictures.size());
        assertFalse(StaticConfig.deriveImageSearchChanged);
    }
}
