/*
 * Shows the app's settings screen and copies stored preference values into the static fields of
 * StaticConfig and Log. onCreate inflates the preference XML, fills the directory list from
 * MainView.dirToPictureImages, and attaches click handlers that open web pages, build e-mail
 * intents, take typed directory paths and act on the debug log. getPrefs(Activity) binds
 * StaticConfig.preferences and applies a saved language, then hands off to getPrefs(Context),
 * which reads the settings into StaticConfig and may stop the no-scroll service. While the screen
 * is resumed, onSharedPreferenceChanged reacts to four keys, one of which restarts the activity.
 */
package com.ixvinor.preference;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.Util;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.File;
import java.util.FormatFlagsConversionMismatchException;

/**
 * The change listener is live only between onResume and onPause, so edits made while the screen is
 * in the background are picked up by getPrefs rather than by onSharedPreferenceChanged.
 */
public class Preferences extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	// ------------- Debugging data ------------
	private static final String DEBUG_TAG = Preferences.class.getSimpleName();
	// -----------------------------------------

	private Activity thisActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Kept as a field so the anonymous listeners below can use the activity as the Context for
		// dialogs, toasts and AppLocale.
		thisActivity = this;
		AppLocale.getInstance(thisActivity).setDefaultLocale();
		// Each findPreference result is used without a null check; if a key is absent from the
		// XML, the NullPointerException is caught below and every handler after that point stays
		// unattached.
		try {
			addPreferencesFromResource(R.xml.preferences);
			// Must run after addPreferencesFromResource, because it looks up the "listDirs"
			// preference that the XML creates.
			setDirListPrefs();

			Preference myPref = findPreference("version");
			myPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/?page_id=175")));
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG, "version.setOnPreferenceClickListener : NullPointerException", e);
					}

					// Returning true marks the click as handled, so no default preference
					// behaviour follows.
					return true;
				}
			});

			// Typing a path here writes to the same "listDirs" key that the ListPreference uses,
			// so a manual entry replaces whatever was picked from the list.
			Preference manualDefaultDPref = findPreference("manualDefaultDir");
			manualDefaultDPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// custom dialog
					final Dialog dialog = new Dialog(thisActivity);
					dialog.setContentView(R.layout.inputname_dialog);
					dialog.setTitle(thisActivity.getResources().getString(R.string.Dir));

					// set the custom dialog components - text and buttons
					final EditText textFilename = (EditText) dialog.findViewById(R.id.inputNameEditText);

					Button btnFilenameSave = (Button) dialog.findViewById(R.id.btnSave);
					// if button is clicked, save name
					btnFilenameSave.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Empty input only shows a toast and leaves the dialog open; nothing
							// is stored.
							if (TextUtils.isEmpty(textFilename.getText())) {
								Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.Dir), Toast.LENGTH_SHORT).show();
							} else {
								StaticConfig.defaultDir = textFilename.getText().toString();
								SharedPreferences.Editor editors = StaticConfig.preferences.edit();
								editors.putString("listDirs", StaticConfig.defaultDir);
								// commit writes synchronously and fires onSharedPreferenceChanged,
								// but that method does not handle "listDirs", so only
								// StaticConfig.defaultDir set just above reflects the change at
								// once.
								editors.commit();
								try {
									dialog.dismiss();
								} catch (IllegalArgumentException e) {
									Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
								}
							}
						}
					});

					Button btnFilenameCancel = (Button) dialog.findViewById(R.id.btnCancel);
					// if button is clicked, close the custom dialog
					btnFilenameCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException e) {
								Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
							}
						}
					});

					dialog.show();

					return true;
				}
			});

			Preference manualDSearchPref = findPreference("manualSearchDir");
			// "none" is the sentinel for no search directory, so the XML summary is replaced only
			// when a real path has been saved.
			if (!StaticConfig.preferences.getString("searchDir", "none").equals("none"))
				manualDSearchPref.setSummary(StaticConfig.preferences.getString("searchDir", "none"));
			manualDSearchPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					// custom dialog
					final Dialog dialog = new Dialog(thisActivity);
					dialog.setContentView(R.layout.inputname_dialog);
					dialog.setTitle(thisActivity.getResources().getString(R.string.Dir));

					// set the custom dialog components - text and buttons
					final EditText textFilename = (EditText) dialog.findViewById(R.id.inputNameEditText);

					Button btnFilenameSave = (Button) dialog.findViewById(R.id.btnSave);
					// if button is clicked, save name
					btnFilenameSave.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (TextUtils.isEmpty(textFilename.getText())) {
								Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.Dir), Toast.LENGTH_SHORT).show();
							} else {
								StaticConfig.searchDir = textFilename.getText().toString();
								SharedPreferences.Editor editors = StaticConfig.preferences.edit();
								// Saving "searchDir" while the screen is resumed makes
								// onSharedPreferenceChanged refresh the manualSearchDir summary
								// with the new path.
								editors.putString("searchDir", StaticConfig.searchDir);
								editors.commit();
								try {
									dialog.dismiss();
								} catch (IllegalArgumentException e) {
									Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
								}
							}
						}
					});

					Button btnFilenameCancel = (Button) dialog.findViewById(R.id.btnCancel);
					// if button is clicked, close the custom dialog
					btnFilenameCancel.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							try {
								dialog.dismiss();
							} catch (IllegalArgumentException e) {
								Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
							}
						}
					});

					dialog.show();

					return true;
				}
			});

			Preference creditPref = findPreference("credits");
			creditPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					showCreditsDialog();

					return true;
				}
			});

			Preference blogPref = findPreference("blog");
			blogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/?page_id=563")));
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG, "blog.setOnPreferenceClickListener : NullPointerException", e);
					}

					return true;
				}
			});

			Preference supportEmailPref = findPreference("supportEmail");
			supportEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// send mail
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("plain/text");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
					// The subject carries the version_num string resource so support mail shows
					// which build sent it.
					String subj = "WW - email " + getResources().getString(R.string.version_num);
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, ");
					startActivity(Intent.createChooser(emailIntent, "Send mail..."));

					return true;
				}
			});
			
			Preference debugEmailPref = findPreference("debugEmail");
			debugEmailPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// The chooser opens only when the debug file exists; the file is attached
					// through EXTRA_STREAM using the Uri supplied by Log.
					boolean fileExists = Log.debugFileExist();
					if (fileExists) {
						Log.s(DEBUG_TAG,"Debug file found");
						Log.s(DEBUG_TAG,"filename = " + Log.getDebugFilePath());

						// send mail
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
						emailIntent.setType("plain/text");
						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "support@vendor.example" });
						String subj = "WW - email debug log " + getResources().getString(R.string.version_num);
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subj);
						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "Hi, Debug Log");
						emailIntent.putExtra(Intent.EXTRA_STREAM, Log.getDebugFileUri());
						startActivity(Intent.createChooser(emailIntent, "Send debug..."));
						Toast.makeText(thisActivity, "Debug file exists",Toast.LENGTH_SHORT).show();
					} else {
						Log.s(DEBUG_TAG,"Debug file NOT found");
						Log.s(DEBUG_TAG,"filename = " + Log.getDebugFilePath());
						Toast.makeText(thisActivity, "No debug log to e-mail", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});
			
			Preference deleteDebugLogPref = findPreference("deleteDebugLog");
			deleteDebugLogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {

					// A toast appears only when deletion reports success; a false result gives no
					// feedback.
					boolean deleteSuccess = Log.deleteDebugLog();
					if (deleteSuccess) {
						Toast.makeText(thisActivity, "Debug log deleted", Toast.LENGTH_SHORT).show();
					}
					return true;
				}
			});

			Preference rollbackPref = findPreference("rollback");
			rollbackPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {

					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/?cat=186")));
					} catch (NullPointerException e) {
						Log.e(DEBUG_TAG, "rollback.setOnPreferenceClickListener : NullPointerException", e);
					}

					return true;
				}
			});

		} catch (FormatFlagsConversionMismatchException e) {
			Log.e(DEBUG_TAG, "onCreate : FormatFlagsConversionMismatchException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "onCreate : NullPointerException", e);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with the unregister call in onPause so that the listener is never registered
		// twice.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Builds the directory choices from the map's keys: the label is the last path segment and the
	 * stored value is the full path. For example, "/sdcard/Pictures/Beach" is shown as "Beach" and
	 * saved as "/sdcard/Pictures/Beach". When the map is null, the list keeps the entries defined
	 * in the XML.
	 */
	private void setDirListPrefs() {
		ListPreference dirList = (ListPreference) findPreference("listDirs");

		if (MainView.dirToPictureImages != null) {
			CharSequence[] dirsEntries = new CharSequence[MainView.dirToPictureImages.keySet().size()];
			CharSequence[] dirsValues = new CharSequence[MainView.dirToPictureImages.keySet().size()];

			int index = 0;
			for (String k : MainView.dirToPictureImages.keySet()) {
				// String.split drops trailing empty pieces, so "/sdcard/Pics/" still yields the
				// label "Pics".
				String[] strs = k.split(File.separator);

				dirsEntries[index] = strs[strs.length - 1];
				dirsValues[index++] = k;
			}

			dirList.setEntries(dirsEntries);
			dirList.setEntryValues(dirsValues);
		}
	}

	/**
	 * Always rebinds StaticConfig.preferences and applies any saved language before delegating.
	 * Because the field is already set, the null check in getPrefs(Context) is skipped, and the
	 * application context is used there to stop the service.
	 */
	public static void getPrefs(Activity activity) {
		// Get the xml/preferences.xml preferences
		StaticConfig.preferences = PreferenceManager.getDefaultSharedPreferences(activity);

		String lang = StaticConfig.preferences.getString("listLanguage", "none");
		if (!lang.equals("none")) {
			AppLocale.getInstance(activity).modifyLocale(lang);
		}

		getPrefs(activity.getApplicationContext());
	}

	/**
	 * Can be called without an Activity; the preferences are fetched lazily only if no earlier
	 * call has set them.
	 */
	public static void getPrefs(Context context) {
		try {

			if (StaticConfig.preferences == null)
				// Get the xml/preferences.xml preferences
				StaticConfig.preferences = PreferenceManager.getDefaultSharedPreferences(context);

			StaticConfig.defaultDir = StaticConfig.preferences.getString("listDirs", "none");
			StaticConfig.searchDir = StaticConfig.preferences.getString("searchDir", "none");
			StaticConfig.fullScreen = StaticConfig.preferences.getBoolean("fullScreen", true);
			Log.debug = StaticConfig.preferences.getBoolean("debug", false);

			// List preferences store numbers as strings, so each is read as text and parsed. A
			// NumberFormatException is not among the caught types and reaches the caller.
			String listScreenOrientation = StaticConfig.preferences.getString("listScreenOrientation", Integer.toString(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED));
			StaticConfig.screenOrientation = Integer.parseInt(listScreenOrientation);

			String listGalleryDisplay = StaticConfig.preferences.getString("listGalleryOption", Integer.toString(2));
			StaticConfig.galleryOption = Integer.parseInt(listGalleryDisplay);

			StaticConfig.noScrollOffLandscape = StaticConfig.preferences.getBoolean("noScrollLandscapeOff", false);

			// These two defaults are the current StaticConfig values, so a missing key leaves the
			// field unchanged instead of resetting it.
			StaticConfig.inAppImageQuality = StaticConfig.preferences.getString("listAppImageQuality", StaticConfig.inAppImageQuality);
			StaticConfig.backGroundColor = StaticConfig.preferences.getInt("listBackgroundColor", StaticConfig.backGroundColor);
			StaticConfig.defaultSetWallpaperOption = StaticConfig.preferences.getString("listDefaultSetOption", "Scroll");

			StaticConfig.doWallpaperHist = StaticConfig.preferences.getBoolean("wallpaperHistory", false);
			StaticConfig.wallpaperHistoryCount = StaticConfig.preferences.getInt("wallpaperHistoryCount", 10);

			StaticConfig.showAllImagesAsDir = StaticConfig.preferences.getBoolean("showAllImages", false);

			StaticConfig.useMediastore = StaticConfig.preferences.getBoolean("useMediastore", true);

			StaticConfig.RUN_NOSCROLL_SERVICE = StaticConfig.preferences.getBoolean("runNoScrollService", false);
			// When the flag is off, the service is stopped through an explicit intent resolved
			// from its action string. If no component matches, it is only logged.
			if (!StaticConfig.RUN_NOSCROLL_SERVICE) {
				try {
					Intent service = new Intent();
					service.setAction("com.ixvinor.wallpaperwizardriipro.action.NOSCROLLSERVICE");
					Intent explicitServiceIntent = Util.createExplicitFromImplicitIntent(context, service);
					if (explicitServiceIntent != null)
						context.stopService(explicitServiceIntent);
					else {
						Log.e(DEBUG_TAG, "No Scroll Service can't stop");
					}
				} catch (SecurityException e) {
					Log.e(DEBUG_TAG, "getPrefs : SecurityException", e);
				}
			}

			String listImageSize = StaticConfig.preferences.getString("listImageSize", Integer.toString(1280));
			StaticConfig.imageSize = Integer.parseInt(listImageSize);

			// Order matters: imageSize parsed above is overwritten with WallpaperUtil.origWPWidth
			// when highDef is false. With highDef off and a stored "1280", imageSize ends up as
			// origWPWidth.
			StaticConfig.highDef = StaticConfig.preferences.getBoolean("highDef", true);
			if (!StaticConfig.highDef) {
				StaticConfig.imageSize = WallpaperUtil.origWPWidth;
			}
			String imageComps = StaticConfig.preferences.getString("listImageCompQual", Integer.toString(90));
			StaticConfig.compressQuality = Integer.parseInt(imageComps);

			String listThumbCacheSize = StaticConfig.preferences.getString("listThumbnailCache", Integer.toString(48));
			// The thumbnail cache size defaults to 48 when no value has been stored.
			StaticConfig.MAX_CACHE = Integer.parseInt(listThumbCacheSize);

		} catch (FormatFlagsConversionMismatchException e) {
			Log.e(DEBUG_TAG, "getPrefs : FormatFlagsConversionMismatchException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "getPrefs : NullPointerException", e);
		}
	}

	/**
	 * Shows the credits layout in a modal dialog whose only control, the OK button, dismisses it.
	 */
	private void showCreditsDialog() {
		final Dialog dialog = new Dialog(thisActivity);
		dialog.setContentView(R.layout.credits_dialog);
		dialog.setTitle(getResources().getString(R.string.credits));

		// set the custom dialog components - button
		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		// if button is clicked, close the custom dialog
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		dialog.show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		try {

			if (key.equals("useMediastore")) {
				// Only raises a flag; other code is expected to re-derive the image search when it
				// sees it.
				StaticConfig.deriveImageSearchChanged = true;
			} else if (key.equals("searchDir")) {
				Preference manualDSearchPref = findPreference("manualSearchDir");
				// Falls back to the manualAddDirSummary string if the key was removed.
				manualDSearchPref.setSummary(sharedPreferences.getString(key, thisActivity.getResources().getString(R.string.manualAddDirSummary)));
			} else if (key.equals("debug")) {
				// The file name and tag are set before the flag is read, so any output written
				// right after enabling uses them.
				Log.debugFilename = "WWPro-debug.txt";
				Log.organizationTag = "+++++ VENDOR +++++ ";
				Log.debug = sharedPreferences.getBoolean("debug", false);
				Log.i(DEBUG_TAG,"Debug turned : " + Log.debug);
				
				// When debugging turns on, device details are written to the log at once and the
				// log file path is shown in a toast.
				if (Log.debug){
					String version = "Unknown";
					try{
						version = getResources().getString(R.string.version_num);
					} catch (Resources.NotFoundException e1) {
						Log.e(DEBUG_TAG, "Version information not found in string.xml resource file?", e1);
					}
					Log.s(DEBUG_TAG, Log.getDeviceDetails(version));
					String filepath = Log.getDebugFilePath();
					Toast.makeText(thisActivity, filepath, Toast.LENGTH_SHORT).show();
				}
			} else if (key.equals("listLanguage")) {
				// need to do a full restart
				AppLocale.getInstance(thisActivity).setLanguageChanged(true);
				// Choosing "none" clears the app locale instead of applying a language; in both
				// cases the change flag is set first.
				String newLang = sharedPreferences.getString(key, "none");
				if (newLang.equals("none")) {
					AppLocale.getInstance(thisActivity).clearLocale();
				}
				// Finishing the activity and starting its own intent again rebuilds the screen
				// under the new locale. CLEAR_TOP and NEW_TASK are set on that same intent, so any
				// extras it carried are kept.
				final Intent intent = getIntent();
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				finish();
				startActivity(intent);
			}

		} catch (NullPointerException e) {
			// The exception is recorded together with the device details text.
			Log.s(DEBUG_TAG, Log.getDeviceDetails("onSharedPreferenceChanged : NullPointerException"), e);
		}
	}
}
