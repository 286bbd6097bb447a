/*
 * Covers how ActivityImageViewer works out the three pairs of wallpaper dimensions on start and
 * how the Fix dialog overrides them. The pairs are orig, android and display, as held in
 * WallpaperUtil statics. With the no-scroll service on, a start uses a stored row for the home app
 * and creates one when it finds none. Rows live in HomeAppWallpaperInfoTable under the app's
 * external cache path. Each helper that opens the table closes it again.
 */
package com.ixvinor.wallpaperwizardriipro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.ixvinor.TestSupport;
import com.ixvinor.database.HomeAppWallpaperInfoRecord;
import com.ixvinor.database.HomeAppWallpaperInfoTable;
import com.ixvinor.util.WallpaperUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Wallpaper dimensions worked out on start (display 320x470) and the Fix dialog. */
@RunWith(RobolectricTestRunner.class)
public class DimensionsTest {
	/**
	 * Package name of the stub home app that addHomeApp registers.
	 */
	private static final String HOME = "com.example.home";
	private String cachePath;

	@Before
	public void setUp() throws Exception {
		TestSupport.resetStatics();
		File root = TestSupport.ext();
		// Must be the cache folder ApplicationExt sets up, so the table opened here is the one the
		// viewer uses.
		cachePath = root + "/Android/data/com.ixvinor.wallpaperwizardriipro/cache";
		TestSupport.image(new File(root, "DCIM/Camera"), "a.png", 40, 30, Color.RED);
		// Media-store use is off, matching the other tests that start the viewer this way.
		TestSupport.prefs().edit().putBoolean("useMediastore", false).commit();
	}

	private static void noScrollService() {
		// With this preference on, a start goes through the home-app row path checked below.
		TestSupport.prefs().edit().putBoolean("runNoScrollService", true).commit();
	}

	private static void addHomeApp() {
		ResolveInfo home = new ResolveInfo();
		home.activityInfo = new ActivityInfo();
		home.activityInfo.packageName = HOME;
		home.activityInfo.name = HOME + ".Home";
		// Makes the stub the answer to a MAIN/HOME intent, so the viewer finds a home app package.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);
	}

	private HomeAppWallpaperInfoTable table() {
		HomeAppWallpaperInfoTable table = new HomeAppWallpaperInfoTable(cachePath);
		table.open();
		return table;
	}

	private void storeRow(int width, int height) {
		HomeAppWallpaperInfoRecord record = new HomeAppWallpaperInfoRecord();
		record.setPackageName(HOME);
		record.setWidth(width);
		record.setHeight(height);
		HomeAppWallpaperInfoTable table = table();
		table.insert(record);
		table.close();
	}

	private HomeAppWallpaperInfoRecord row() {
		HomeAppWallpaperInfoTable table = table();
		HomeAppWallpaperInfoRecord record = table.selectUnique(HOME);
		table.close();
		return record;
	}

	private static void assertDimensions(int origW, int origH, int androidW, int androidH, int displayW, int displayH) {
		// Each pair is compared as a "WxH" string, so a failure shows both sides together.
		assertEquals("orig", origW + "x" + origH, WallpaperUtil.origWPWidth + "x" + WallpaperUtil.origWPHeight);
		assertEquals("android", androidW + "x" + androidH, WallpaperUtil.androidWPWidth + "x" + WallpaperUtil.androidWPHeight);
		assertEquals("display", displayW + "x" + displayH, WallpaperUtil.displayWPWidth + "x" + WallpaperUtil.displayWPHeight);
	}

	private static Dialog openFixDialog(ActivityImageViewer viewer) {
		shadowOf(viewer).clickMenuItem(R.id.fix);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void typeSize(Dialog dialog, String width, String height) {
		((EditText) dialog.findViewById(R.id.editManualScaleWidth2)).setText(width);
		((EditText) dialog.findViewById(R.id.editManualScaleHeight2)).setText(height);
		dialog.findViewById(R.id.btnOK).performClick();
	}

	private static void enter(Dialog dialog, int id, String text) {
		EditText field = (EditText) dialog.findViewById(id);
		field.setText(text);
		// Only an Enter key down is sent; the field's key handling runs the same validation as
		// pressing OK.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	@Test
	public void startWorksOutScrollDimensions() throws Exception {
		TestSupport.startViewer();
		// With no stored row the defaults are orig and android 640x470 and display 320x470.
		assertDimensions(640, 470, 640, 470, 320, 470);
	}

	@Test
	public void noScrollStartTakesHomeAppRow() throws Exception {
		noScrollService();
		TestSupport.startViewer();
		// The first start finds no home app and keeps the defaults; the second finds the stub and
		// stores a row with width 640.
		assertDimensions(640, 470, 640, 470, 320, 470);
		addHomeApp();
		TestSupport.startViewer();
		assertEquals(640, row().getWidth());
		HomeAppWallpaperInfoTable table = table();
		table.delete(HOME);
		table.close();
		storeRow(1000, 900);
		TestSupport.startViewer();
		// A stored 1000x900 row sets orig to 1000x900 and the android width to 1000, while the
		// android height stays at 470.
		assertDimensions(1000, 900, 1000, 470, 320, 470);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeFallbackHeightIsLongerDisplaySide() throws Exception {
		TestSupport.startViewer();
		// In landscape the display is 470x320 and the android pair follows it at 640x320. Orig
		// keeps 470, the longer display side, as its height, with or without the service.
		assertDimensions(640, 470, 640, 320, 470, 320);
		noScrollService();
		TestSupport.startViewer();
		assertDimensions(640, 470, 640, 320, 470, 320);
	}

	@Test
	public void fixDialogShowsAndTakesDimensions() throws Exception {
		Dialog fix = openFixDialog(TestSupport.startViewer());
		// The six fields show the current orig, android and display values in that order.
		assertEquals("640 470 640 470 320 470", text(fix, R.id.widthHomeApp) + " " + text(fix, R.id.heightHomeApp) + " "
				+ text(fix, R.id.widthAndroid) + " " + text(fix, R.id.heightAndroid) + " "
				+ text(fix, R.id.widthDisplay) + " " + text(fix, R.id.heightDisplay));
		typeSize(fix, "800", "600");
		// OK sets orig to the typed 800x600, copies the width into android, keeps the android
		// height, and closes the dialog.
		assertDimensions(800, 600, 800, 470, 320, 470);
		assertFalse(fix.isShowing());
	}

	@Test
	public void fixDialogRefusesEmptyOrNonNumericFields() throws Exception {
		Dialog fix = openFixDialog(TestSupport.startViewer());
		enter(fix, R.id.editManualScaleWidth2, "");
		assertEquals(TestSupport.str(R.string.enterWidth), TestSupport.toast());
		// Cleared so the next check reads the new toast, not the earlier one.
		ShadowToast.reset();
		enter(fix, R.id.editManualScaleHeight2, "x1");
		assertEquals(TestSupport.str(R.string.enterHeight), TestSupport.toast());
		// The rejected height is put back to the current 470 and the stored value is unchanged.
		assertEquals("470", text(fix, R.id.editManualScaleHeight2));
		assertEquals(470, WallpaperUtil.origWPHeight);
	}

	@Test
	public void fixDialogReplacesStoredHomeAppRow() throws Exception {
		noScrollService();
		addHomeApp();
		storeRow(1000, 900);
		// Typing 800x600 replaces the stored 1000x900 row, so the next start reads the new size.
		typeSize(openFixDialog(TestSupport.startViewer()), "800", "600");
		TestSupport.startViewer();
		assertDimensions(800, 600, 800, 470, 320, 470);
	}
}
