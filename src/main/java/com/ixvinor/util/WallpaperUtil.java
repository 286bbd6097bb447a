/*
 * Static helpers that turn a bitmap into the Android home or lock screen wallpaper and keep scroll
 * settings, history and a position in an image list. Each set first writes the bitmap as a PNG
 * under StaticConfig.cachePath/WallpaperWizardrii. It then either gives a stream to
 * WallpaperManager or gives a file URI to a lock screen activity through an intent. The public
 * static fields are shared state: the dimension fields must be filled before setWallpaper,
 * noScroll or scroll run, and background threads read noScroll, wallpaperType and wallpaperUri
 * when they run. The entry methods exact, scale, stretchLandscape, stretchPortrait and solidColor
 * show a dialog, do their work on a new thread and finish the activity afterwards.
 */
package com.ixvinor.util;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.format.Time;
import android.widget.Toast;

import com.ixvinor.database.WallpaperHistoryRecord;
import com.ixvinor.database.WallpaperHistoryTable;
import com.ixvinor.database.WallpaperHistoryTimeColumnRecord;
import com.ixvinor.task.NoScrollStartTask;
import com.ixvinor.wallpaperwizardriipro.ActivitySetWallpaper;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

public class WallpaperUtil
{
	private static final String			DEBUG_TAG					= WallpaperUtil.class.getSimpleName();

	/**
	 * Codes for how an image is fitted. getWallpaperType turns them into the text labels stored in
	 * history, and any other value gives "none".
	 */
	public static final int				CROP_EXACT					= 3;
	public static final int				CROP_LANDSCAPE				= 4;
	public static final int				CROP_PORTRAIT				= 5;
	public static final int				CROP_SCALE					= 6;
	public static final int				EXACT						= 7;
	public static final int				SCALE						= 8;
	public static final int				STRETCH_LANDSCAPE			= 9;
	public static final int				STRETCH_PORTRAIT			= 10;
	public static final int				SOLID_COLOR					= 11;

	/**
	 * Dimensions used for a normal, scrolling home wallpaper. They are the canvas size in
	 * setWallpaper(Bitmap, int, Activity) and the size that scroll() suggests again. They stay 0
	 * until something outside this class sets them.
	 */
	public static int					origWPWidth					= 0;
	public static int					origWPHeight				= 0;

	/**
	 * Dimensions used for the lock screen canvas, and the size noScroll() suggests to
	 * WallpaperManager so the wallpaper is no wider than these values.
	 */
	public static int					displayWPWidth				= 0;
	public static int					displayWPHeight				= 0;

	public static int					androidWPWidth				= 0;
	public static int					androidWPHeight				= 0;

	/**
	 * In-memory flag read by setWallpaper and by the history thread. scroll() reads the separate
	 * "noScroll" preference instead.
	 */
	public static boolean				noScroll					= false;

	/**
	 * Starts at -1, which getWallpaperType records as "none". The history thread reads it when it
	 * runs, not when saveWallpaperHistory is called.
	 */
	public static int					wallpaperType				= -1;
	public static Uri					wallpaperUri				= null;

	/**
	 * Indices into the image list of the default directory. nextWallpaper and previousWallpaper
	 * work lastPosition out from the current list on each call.
	 */
	public static int					currentPosition				= 0;
	public static int					lastPosition				= 0;

	/**
	 * Fills a canvas with bgColor and lays resourceBitmap over it, then applies the result to the
	 * lock screen or the home screen. Any failure, including an IOException from the home path, is
	 * logged and swallowed, so the caller gets no signal.
	 */
	public static void setWallpaper(Bitmap resourceBitmap, int bgColor, Activity activity)
	{
		try
		{
			// superimpose images to generate correct background within dimensions
			// generate a background bitmap with requested color.
			Bitmap bgBitmap;
			Bitmap newWallpaper;
			int WPWidth = origWPWidth;
			int WPHeight = origWPHeight;

			// The lock screen uses the display size. The home screen uses the wider scrolling size
			// held in origWPWidth and origWPHeight.
			if (StaticConfig.doLockScreen)
			{
				WPWidth = displayWPWidth;
				WPHeight = displayWPHeight;
			}

			// ARGB_8888 takes 4 bytes per pixel and RGB_565 takes 2. For example, a 1080x1920
			// canvas needs 8,294,400 bytes in high definition and 4,147,200 otherwise. If the
			// dimension fields are still 0, createBitmap throws IllegalArgumentException, which
			// the catch below logs.
			if (StaticConfig.highDef)
				bgBitmap = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.ARGB_8888);
			else
				bgBitmap = Bitmap.createBitmap(WPWidth, WPHeight, Bitmap.Config.RGB_565);

			bgBitmap.eraseColor(bgColor); // make full image solid background of bgColor

			newWallpaper = ImageUtil.superimposeImages(bgBitmap, resourceBitmap);

			// The lock screen branch does not save history and does not touch the scroll settings.
			// Only the home screen branch goes through setWallpaper(Activity, Bitmap).
			if (StaticConfig.doLockScreen)
			{
				setLockscreen(activity, newWallpaper);
			} else
			{
				setWallpaper(activity, newWallpaper);
			}
		} catch (OutOfMemoryError e)
		{
			// The catches run from most to least specific, so each message names the narrowest
			// type that matched.
			Log.e(DEBUG_TAG, "OutOfMemoryError", e);
		} catch (FileNotFoundException e)
		{
			Log.e(DEBUG_TAG, "FileNotFoundException", e);
		} catch (SecurityException e)
		{
			Log.e(DEBUG_TAG, "SecurityException", e);
		} catch (IllegalStateException e)
		{
			Log.e(DEBUG_TAG, "IllegalStateException", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(DEBUG_TAG, "IllegalArgumentException", e);
		} catch (IOException e)
		{
			Log.e(DEBUG_TAG, "IOException", e);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "NullPointerException", e);
		} catch (RuntimeException e)
		{
			Log.e(DEBUG_TAG, "RuntimeException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "Exception", e);
		}
	}

	/**
	 * Does nothing unless StaticConfig.RUN_NOSCROLL_SERVICE is true. Otherwise it clears both
	 * stored preferences and stops the service through an explicit intent. A SecurityException
	 * from stopService is logged.
	 */
	public static void setNoScrollServiceOff(Context context)
	{
		Log.s(DEBUG_TAG, "+++++ TWISTED +++++ Called setNoScrollServiceOff...");
		if (StaticConfig.RUN_NOSCROLL_SERVICE)
		{
			Log.s(DEBUG_TAG, "+++++ TWISTED +++++ RUN_NOSCROLL_SERVICE TRUE");
			try
			{
				SharedPreferences.Editor editor = StaticConfig.preferences.edit();
				// Each commit writes at once. If the first commit fails, its put stays in the
				// editor and is written by the second commit.
				editor.putBoolean("noScroll", false);
				if (editor.commit())
					Log.s(DEBUG_TAG, "NO_SCROLL............set FALSE");
				editor.putBoolean("runNoScrollService", false);
				if (editor.commit())
				{
					Log.s(DEBUG_TAG, "RUN_NO_SCROLL........set FALSE");
					// The in-memory flags are cleared only when the second commit succeeds, so the
					// stored and in-memory state do not disagree after a failed write.
					StaticConfig.RUN_NOSCROLL_SERVICE = false;
					StaticConfig.NOSCROLL_SERVICE = false;
					Log.s(DEBUG_TAG, "RUN_NOSCROLL_SERVICE..set FALSE");
					Log.s(DEBUG_TAG, "NOSCROLL_SERVICE......set FALSE");
				}

				Intent serviceIntent = new Intent();
				serviceIntent.setAction("com.ixvinor.wallpaperwizardriipro.action.NOSCROLLSERVICE");
				// Starting with Android 5.0, stopService needs an explicit intent, so the implicit
				// action is turned into one first. A null result means nothing was stopped.
				Intent intent = Util.createExplicitFromImplicitIntent(context, serviceIntent);
				if (intent != null)
				{
					context.stopService(intent);
					Log.s(DEBUG_TAG, "NOSCROLLSERVICE_INTENT stopService()...");
				} else
				{
					Log.e(DEBUG_TAG, "No Scroll Service can't stop");
				}
			} catch (SecurityException e)
			{
				Log.e(DEBUG_TAG, "getPrefs : SecurityException", e);
			}
		}
	}

	/**
	 * Suggests the display size in place of the scrolling size. scroll() undoes this by suggesting
	 * origWPWidth by origWPHeight again.
	 */
	public static void noScroll(Context context)
	{
		try
		{
			WallpaperManager wpm = WallpaperManager.getInstance(context);
			wpm.suggestDesiredDimensions(displayWPWidth, displayWPHeight);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "noScroll : NullPointerException", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(DEBUG_TAG, "noScroll : IllegalArgumentException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "noScroll : Exception", e);
		}
	}

	public static void scroll(Context context)
	{
		try
		{
			// Reads the stored preference and not the static noScroll field, so it resets the
			// dimensions only when no-scroll was saved.
			final boolean noScroll = StaticConfig.preferences.getBoolean("noScroll", false);
			if (noScroll)
			{
				Log.s(DEBUG_TAG, "----- No Scroll was set, reset scroll dimensions");
				// reset to scroll wallpaper
				WallpaperManager cwpm = WallpaperManager.getInstance(context);
				cwpm.suggestDesiredDimensions(origWPWidth, origWPHeight);
			}
			// Runs whether or not no-scroll was set. The method it calls returns at once when the
			// service flag is off.
			setNoScrollServiceOff(context);
		} catch (OutOfMemoryError e)
		{
			Log.e(DEBUG_TAG, "scroll : OutOfMemoryError", e);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "scroll : NullPointerException", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(DEBUG_TAG, "scroll : IllegalArgumentException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "scroll : Exception", e);
		}
	}

	/**
	 * Turns a fit code into the label stored in history, for example SCALE (8) becomes "Scale".
	 * Unknown codes and the -1 default give "none".
	 */
	private static String getWallpaperType(int wallpaperType)
	{
		String wallpaperTypeString = "none";
		switch (wallpaperType)
		{
			case CROP_EXACT:
				wallpaperTypeString = "Crop Exact";
				break;
			case CROP_LANDSCAPE:
				wallpaperTypeString = "Crop Landscape";
				break;
			case CROP_PORTRAIT:
				wallpaperTypeString = "Crop Portrait";
				break;
			case CROP_SCALE:
				wallpaperTypeString = "Crop Scale";
				break;
			case EXACT:
				wallpaperTypeString = "Exact";
				break;
			case SCALE:
				wallpaperTypeString = "Scale";
				break;
			case STRETCH_LANDSCAPE:
				wallpaperTypeString = "Stretch Landscape";
				break;
			case STRETCH_PORTRAIT:
				wallpaperTypeString = "Stretch Portrait";
				break;
			case SOLID_COLOR:
				wallpaperTypeString = "Solid Color";
				break;
		}

		return wallpaperTypeString;
	}

	/**
	 * Does nothing unless StaticConfig.doWallpaperHist is true. It writes one history row on a new
	 * thread, so the caller does not wait for the database.
	 */
	private static void saveWallpaperHistory(final Context context, final Bitmap wallpaper)
	{
		if (StaticConfig.doWallpaperHist)
		{
			try
			{
				// Only SQLiteException is caught inside run. The outer catches cover creating and
				// starting the thread, not the work done on it.
				Thread t = new Thread(new Runnable()
				{
					public void run()
					{
						WallpaperHistoryTable datasource = null;
						try
						{
							datasource = new WallpaperHistoryTable(StaticConfig.cachePath);
							if (datasource != null)
							{
								datasource.open();
								WallpaperHistoryRecord newWallpaperHistoryRecord = new WallpaperHistoryRecord();
								newWallpaperHistoryRecord.setFilename(wallpaperUri);

								// Time
								int count = datasource.count();
								Time time = new Time();
								time.setToNow();
								final String timeStr = time.format2445();

								// Below the limit the row is simply added. At or above it, one
								// oldest row is removed first, so with a limit of 10 and 10 rows
								// the count stays at 10. Only one row is removed per call, so a
								// table already above a lowered limit shrinks by none.
								if (count < StaticConfig.wallpaperHistoryCount)
								{
									newWallpaperHistoryRecord.setTime(timeStr);
								} else
								{
									List<WallpaperHistoryTimeColumnRecord> newWallpaperHistoryTimeColumnRecords;
									newWallpaperHistoryTimeColumnRecords = datasource.getAllTimeColumnRecords();
									// The time column records are sorted in the order their class
									// defines, and the row whose time matches the first record is
									// deleted.
									Collections.sort(newWallpaperHistoryTimeColumnRecords);
									datasource.delete(newWallpaperHistoryTimeColumnRecords.get(0).getTime());
									newWallpaperHistoryRecord.setTime(timeStr);
								}

								// Scroll-NoScroll
								if (noScroll)
								{
									newWallpaperHistoryRecord.setScrollSetting("No Scroll");
								} else
								{
									newWallpaperHistoryRecord.setScrollSetting("Scroll");
								}

								// Background color, fit label and scroll setting are read from
								// static state when the thread runs. They can differ from the
								// values at the time of the call if another set happens in
								// between.
								newWallpaperHistoryRecord.setBackgroundColor(StaticConfig.backGroundColor);
								newWallpaperHistoryRecord.setWallpaperType(getWallpaperType(wallpaperType));
								newWallpaperHistoryRecord.setWallpaperImage(wallpaper);
								// A return value of -1 is logged as a failed save. Any other value
								// is logged as the saved record.
								long value = datasource.insert(newWallpaperHistoryRecord);
								if (value != -1)
								{
									Log.s(DEBUG_TAG, "Wallpaper History Record saved : " + value);
								} else
								{
									Log.s(DEBUG_TAG, "Wallpaper History Record failed to save");
								}
							}
						} catch (SQLiteException e)
						{
							Log.e(DEBUG_TAG, "saveWallpaperHistory : SQLiteException", e);
						} finally
						{
							// The table is closed even after an SQLiteException. It stays null
							// only if the constructor itself threw.
							if (datasource != null)
								datasource.close();
						}
					}
				});
				t.start();
			} catch (OutOfMemoryError e)
			{
				Log.s(DEBUG_TAG, "saveLastWallpaper : OutOfMemoryError", e);
			} catch (NullPointerException e)
			{
				Log.e(DEBUG_TAG, "saveLastWallpaper : NullPointerException", e);
			} catch (ClassCastException e)
			{
				Log.e(DEBUG_TAG, "saveLastWallpaper : ClassCastException", e);
			} catch (Exception e)
			{
				Log.e(DEBUG_TAG, "saveLastWallpaper : Exception", e);
			}
		}
	}

	/**
	 * Applies the current_wallpaper.png that getWallpaperInputStream last wrote. If no such file
	 * exists, it shows a toast and leaves the activity open.
	 */
	public static void fixCurrentWallpaper(Activity activity)
	{
		try
		{
			File wallpaperDirectory = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
			File wallpaperImage = new File(wallpaperDirectory, "current_wallpaper.png");
			if (wallpaperImage.exists())
			{
				InputStream is = new FileInputStream(wallpaperImage);
				try
				{
					// The wallpaper is cleared before the new stream is set. The stream is closed
					// in the finally block even if setStream throws.
					WallpaperManager.getInstance(activity).clear();
					WallpaperManager.getInstance(activity).setStream(is);
				} finally
				{
					is.close();
				}
				// The activity is finished only after the stream was applied without an exception.
				activity.finish(); // done with this activity
			} else
			{

				Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.noImageFoundForFix), Toast.LENGTH_SHORT).show();
			}
		} catch (OutOfMemoryError e)
		{
			// Tells the activity that memory is low before logging, so it can free what it holds.
			activity.onLowMemory();
			Log.e(DEBUG_TAG, "OutOfMemoryError", e);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "NullPointerException", e);
		} catch (SecurityException e)
		{
			Log.e(DEBUG_TAG, "SecurityException", e);
		} catch (FileNotFoundException e)
		{
			Log.e(DEBUG_TAG, "FileNotFoundException", e);
		} catch (IOException e)
		{
			Log.e(DEBUG_TAG, "IOException", e);
		} catch (ClassCastException e)
		{
			Log.e(DEBUG_TAG, "ClassCastException", e);
		}
	}

	/**
	 * Works like fixCurrentWallpaper but reads last_wallpaper.png. It acts only when history is
	 * enabled, and otherwise shows the history-off toast.
	 */
	public static void resetLastWallpaperSet(Activity activity)
	{
		if (StaticConfig.doWallpaperHist)
		{
			try
			{
				File wallpaperDirectory = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
				File wallpaperImage = new File(wallpaperDirectory, "last_wallpaper.png");
				if (wallpaperImage.exists())
				{
					InputStream is = new FileInputStream(wallpaperImage);
					try
					{
						WallpaperManager.getInstance(activity).clear();
						WallpaperManager.getInstance(activity).setStream(is);
					} finally
					{
						is.close();
					}
					activity.finish(); // done with this activity
				} else
				{
					Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.noImageToReset), Toast.LENGTH_SHORT).show();
				}
			} catch (FileNotFoundException e)
			{
				Log.e(DEBUG_TAG, "FileNotFoundException", e);
			} catch (SecurityException e)
			{
				Log.e(DEBUG_TAG, "SecurityException", e);
			} catch (IOException e)
			{
				Log.e(DEBUG_TAG, "IOException", e);
			} catch (NullPointerException e)
			{
				Log.e(DEBUG_TAG, "NullPointerException", e);
			} catch (Exception e)
			{
				Log.e(DEBUG_TAG, "Exception", e);
			}
		} else
		{
			Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.histPrefOff), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Overwrites current_wallpaper.png with the bitmap and returns a stream open on that file,
	 * which the caller must close. It returns null if any step fails. The context argument is not
	 * used.
	 */
	public static InputStream getWallpaperInputStream(Context context, Bitmap inBitmap)
	{
		InputStream is = null;

		try
		{
			File wallpaperDirectory = new File(StaticConfig.cachePath + File.separator
					+ "WallpaperWizardrii");
			// mkdirs returns false when the directory already exists, and the result is ignored,
			// so repeated calls are harmless.
			wallpaperDirectory.mkdirs();

			File f = new File(wallpaperDirectory, "current_wallpaper.png");
			OutputStream os = new FileOutputStream(f);
			try
			{
				// PNG is lossless, and Android ignores the quality value for PNG, so
				// compressQuality does not change the output here.
				inBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally
			{
				os.close();
			}

			is = new FileInputStream(f);
		} catch (OutOfMemoryError e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}

		// A non-null result means the PNG was written completely and its output stream was closed
		// before reading starts.
		return is;
	}
	
	public static Uri getWallpaperUri(Context context, Bitmap inBitmap)
	{
		Uri fileUri = null;

		try
		{
			File wallpaperDirectory = new File(StaticConfig.cachePath + File.separator
					+ "WallpaperWizardrii");
			wallpaperDirectory.mkdirs();

			File f = new File(wallpaperDirectory, "LockScreen.png");
			OutputStream os = new FileOutputStream(f);
			try
			{
				inBitmap.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
			} finally
			{
				os.close();
			}

			fileUri = Uri.parse("file://" + f.getAbsolutePath());
		} catch (OutOfMemoryError e)
		{
			Log.s(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		} catch (SecurityException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		} catch (NullPointerException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		} catch (IllegalArgumentException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		} catch (RuntimeException e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}

		return fileUri;
	}

	/**
	 * Writes the bitmap to LockScreen.png and offers its URI to a vendor lock screen action. The
	 * intent is started only when Util.isCallable reports true, and otherwise nothing happens and
	 * nothing is logged.
	 */
	public static void setLockscreen(Activity activity, Bitmap inBitmap)
	{
		Uri fileUri = getWallpaperUri(activity, inBitmap);
		
		// setAction replaces the action given to the constructor, so the intent carries only the
		// ATTACH_DATA_SEC_LIMIT action along with the image URI and type.
		Intent setLockScreenIntent = new Intent("com.sec.android.gallery3d.app.LockScreen");
		setLockScreenIntent.setAction("android.intent.action.ATTACH_DATA_SEC_LIMIT");
		setLockScreenIntent.setDataAndType(fileUri, "image/*");

		try
		{
			if (Util.isCallable(activity, setLockScreenIntent))
			{
				activity.startActivity(setLockScreenIntent);
			}
		} catch (SecurityException e)
		{
			Log.e(DEBUG_TAG, "setLockscreen : SecurityException", e);
		} catch (Exception e)
		{
			Log.e(DEBUG_TAG, "setLockscreen : Exception", e);
		}
	}

	/**
	 * The home screen path. It records history, applies the PNG stream, then starts or stops
	 * no-scroll handling according to the static noScroll field. IOException from the stream goes
	 * to the caller.
	 */
	public static void setWallpaper(Activity activity, Bitmap inBitmap) throws IOException
	{		
		saveWallpaperHistory(activity, inBitmap); // record this wallpaper in history before it is set
		// This rewrites current_wallpaper.png, the same file that fixCurrentWallpaper can apply
		// again later.
		InputStream is = getWallpaperInputStream(activity, inBitmap);
		try
		{
			WallpaperManager.getInstance(activity).setStream(is);
		} finally
		{
			is.close();
		}

		if (noScroll)
		{
			SharedPreferences.Editor editor = StaticConfig.preferences.edit();
			editor.putBoolean("runNoScrollService", true);
			// RUN_NOSCROLL_SERVICE is set only if the preference was stored. The task and the
			// broadcast still run if the commit fails.
			if (editor.commit())
			{
				StaticConfig.RUN_NOSCROLL_SERVICE = true;
			}
			// The task gets the activity both in its constructor and as its execute argument.
			NoScrollStartTask noScrollStart = new NoScrollStartTask(activity);
			noScrollStart.execute(activity);
			activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL"));
		} else
		{
			activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
		}

		// Set on every path that gets past setStream. It is not set when an exception leaves the
		// method early.
		ActivitySetWallpaper.wallpaperSet = true;
	}

	/**
	 * Resolves the default activity for the HOME intent. It returns null when resolution fails,
	 * when activityInfo is null, or when the package is "android". Exceptions are logged and also
	 * give null.
	 */
	public static ResolveInfo getHomeApp(Context context)
	{
		ResolveInfo res;
		try
		{
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			
			PackageManager packageManager = context.getPackageManager();
			res = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String pkgName = res.activityInfo.packageName;
			if (res.activityInfo == null)
				res = null;
			if (pkgName.equals("android"))
				res = null;
			
		} catch (NullPointerException e)
		{
			res = null;
			Log.e(DEBUG_TAG, "getHomeApp : NullPointerException", e);
		} catch (Exception e)
		{
			res = null;
			Log.e(DEBUG_TAG, "getHomeApp : Exception", e);
		}
		
		return res;
	}

	/**
	 * Returns true only when the resolved activity's package is one of six fixed launcher package
	 * names. res and its activityInfo must be non-null.
	 */
	public static boolean isCompatable(ResolveInfo res)
	{
		boolean valid = false;
		String pkgName = res.activityInfo.packageName;
		if (pkgName.equals("com.fede.launcher") || pkgName.equals("org.adw.launcher") || pkgName.equals("com.android.dxtop.demo.launcher") || pkgName.equals("com.betterandroid.openhome6") || pkgName.equals("com.moo.android.launcher.gingerbread") || pkgName.equals("com.ebproductions.android.launcher"))
			valid = true;
		
		return valid;
	}

	/**
	 * Moves to the next image of the default directory, wrapping at the end, and applies it
	 * straight to the home screen. This path saves no history and ignores the lock screen and
	 * no-scroll settings.
	 */
	public static void nextWallpaper(Context context)
	{
		try
		{
			// The "listDirs" preference is copied into StaticConfig.defaultDir on each call, so a
			// changed preference is used at once. "none" means no directory is chosen.
			StaticConfig.defaultDir = StaticConfig.preferences.getString("listDirs", "none");
			if (!StaticConfig.defaultDir.equals("none"))
			{
				lastPosition = (MainView.dirToPictureImages.get(StaticConfig.defaultDir).size() - 1);

				// With 5 images lastPosition is 4. Position 4 wraps to 0 and position 2 moves to
				// 3. A position left past the end after the list shrank also goes to 0.
				if (currentPosition >= lastPosition)
				{
					currentPosition = 0;
				} else
				{
					++currentPosition;
				}

				Image image = MainView.dirToPictureImages.get(StaticConfig.defaultDir).get(currentPosition);
				// The true flag is passed to ImageUtil.scale the same way the scale entry method
				// passes it.
				Bitmap wallpaper = ImageUtil.scale(context, image.getImageUri(), true);

				// scale returns null for an image that cannot be decoded, and the wallpaper then
				// stays as it is.
				if (wallpaper != null)
				{
					InputStream is = WallpaperUtil.getWallpaperInputStream(context, wallpaper);
					try
					{
						WallpaperManager.getInstance(context).setStream(is);
					} finally
					{
						is.close();
					}
				}

			} else
			{
				// The message here is fixed English text, not a string resource.
				Toast.makeText(context, "Default dir not set", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e)
		{
			Log.e(DEBUG_TAG, "nextWallpaper : IOException", e);
		} catch (ClassCastException e)
		{
			Log.e(DEBUG_TAG, "nextWallpaper : ClassCastException", e);
		}
	}

	/**
	 * Steps back one image. From 0, or from past the end of a list that has shrunk, it goes to the
	 * last index. For example, with 5 images position 0 moves to 4.
	 */
	public static void previousWallpaper(Context context)
	{
		try
		{
			StaticConfig.defaultDir = StaticConfig.preferences.getString("listDirs", "none");
			if (!StaticConfig.defaultDir.equals("none"))
			{
				lastPosition = (MainView.dirToPictureImages.get(StaticConfig.defaultDir).size() - 1);
				// Position 3 in a list of 5 moves to 2. The check for a position greater than
				// lastPosition covers a list that got shorter since the last call.
				if (currentPosition == 0 || currentPosition > lastPosition)
				{
					currentPosition = lastPosition;
				} else
				{
					--currentPosition;
				}

				Image image = MainView.dirToPictureImages.get(StaticConfig.defaultDir).get(currentPosition);
				// As in nextWallpaper, a null bitmap leaves the wallpaper unchanged but keeps the
				// new position.
				Bitmap wallpaper = ImageUtil.scale(context, image.getImageUri(), true);

				if (wallpaper != null)
				{
					InputStream is = WallpaperUtil.getWallpaperInputStream(context, wallpaper);
					try
					{
						WallpaperManager.getInstance(context).setStream(is);
					} finally
					{
						is.close();
					}
				}

			} else
			{
				Toast.makeText(context, "Default dir not set", Toast.LENGTH_SHORT).show();
			}
		} catch (IOException e)
		{
			Log.e(DEBUG_TAG, "previousWallpaper : IOException", e);
		} catch (ClassCastException e)
		{
			Log.e(DEBUG_TAG, "previousWallpaper : ClassCastException", e);
		}
	}

	/**
	 * Shows the crop dialog, then runs ImageUtil.cropExact on a new thread with the "wallpaper"
	 * target. Unlike the entry methods that set a wallpaper, the crop methods neither set it here
	 * nor finish the activity. Call this from the UI thread, since it shows a dialog.
	 */
	public static void cropExact(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
		final Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ImageUtil.cropExact(activity, imageUri, "wallpaper");
			}
		});
		t.start();
	}

	/**
	 * Same flow as cropExact, using ImageUtil.cropLandscape.
	 */
	public static void cropLandscape(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
		final Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ImageUtil.cropLandscape(activity, imageUri, "wallpaper");
			}
		});
		t.start();
	}

	/**
	 * Same flow as cropExact, using ImageUtil.cropPortrait.
	 */
	public static void cropPortrait(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
		final Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ImageUtil.cropPortrait(activity, imageUri, "wallpaper");
			}
		});
		t.start();
	}

	/**
	 * Same flow as cropExact, using ImageUtil.cropScale.
	 */
	public static void cropScale(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
		final Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ImageUtil.cropScale(activity, imageUri, "wallpaper");
			}
		});
		t.start();
	}

	/**
	 * Builds the bitmap with ImageUtil.exact on a new thread, then sends it to the lock screen or
	 * home screen according to StaticConfig.doLockScreen. A null bitmap sets nothing.
	 */
	public static void exact(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap wallpaperBitmap = null;
					wallpaperBitmap = ImageUtil.exact(activity, imageUri, true);
					if (wallpaperBitmap != null)
					{
						if (StaticConfig.doLockScreen)
						{
							setLockscreen(activity, wallpaperBitmap);
						} else
						{
							setWallpaper(activity, wallpaperBitmap);
						}
					}
				} catch (FileNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Exact : FileNotFoundException", e);
				} catch (IOException e)
				{
					Log.e(DEBUG_TAG, "Exact : IOException", e);
				} catch (ActivityNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Exact : ActivityNotFoundException", e);
				} catch (NullPointerException e)
				{
					Log.e(DEBUG_TAG, "Exact : NullPointerException", e);
				} catch (RuntimeException e)
				{
					Log.e(DEBUG_TAG, "Exact : RuntimeException", e);
				} catch (Exception e)
				{
					Log.e(DEBUG_TAG, "Exact : Exception", e);
				}
				// Runs after the try and its catches, so the activity closes whether the set
				// succeeded, failed or was skipped.
				activity.finish();
			}
		});
		t.start();
	}

	/**
	 * Same flow as exact, with the bitmap from ImageUtil.scale.
	 */
	public static void scale(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap wallpaperBitmap = null;
					wallpaperBitmap = ImageUtil.scale(activity, imageUri, true);
					if (wallpaperBitmap != null)
					{
						if (StaticConfig.doLockScreen)
						{
							setLockscreen(activity, wallpaperBitmap);
						} else
						{
							setWallpaper(activity, wallpaperBitmap);
						}
					}
				} catch (FileNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Scale : FileNotFoundException", e);
				} catch (IOException e)
				{
					Log.e(DEBUG_TAG, "Scale : IOException", e);
				} catch (ActivityNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Scale : ActivityNotFoundException", e);
				} catch (NullPointerException e)
				{
					Log.e(DEBUG_TAG, "Scale : NullPointerException", e);
				} catch (RuntimeException e)
				{
					Log.e(DEBUG_TAG, "Scale : RuntimeException", e);
				} catch (Exception e)
				{
					Log.e(DEBUG_TAG, "Scale : Exception", e);
				}
				activity.finish();
			}
		});
		t.start();
	}

	/**
	 * Same flow as exact, with the bitmap from ImageUtil.stretchLandscape.
	 */
	public static void stretchLandscape(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap wallpaperBitmap = null;
					wallpaperBitmap = ImageUtil.stretchLandscape(activity, imageUri, true);
					if (wallpaperBitmap != null)
					{
						if (StaticConfig.doLockScreen)
						{
							setLockscreen(activity, wallpaperBitmap);
						} else
						{
							setWallpaper(activity, wallpaperBitmap);
						}
					}
				} catch (FileNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : FileNotFoundException", e);
				} catch (IOException e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : IOException", e);
				} catch (ActivityNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : ActivityNotFoundException", e);
				} catch (NullPointerException e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : NullPointerException", e);
				} catch (RuntimeException e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : RuntimeException", e);
				} catch (Exception e)
				{
					Log.e(DEBUG_TAG, "Stretch Landscape : Exception", e);
				}
				activity.finish();
			}
		});
		t.start();
	}

	/**
	 * Same flow as exact, with the bitmap from ImageUtil.stretchPortrait.
	 */
	public static void stretchPortrait(final Activity activity, final Uri imageUri)
	{
		activity.showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap wallpaperBitmap = null;
					wallpaperBitmap = ImageUtil.stretchPortrait(activity, imageUri, true);
					if (wallpaperBitmap != null)
					{
						if (StaticConfig.doLockScreen)
						{
							setLockscreen(activity, wallpaperBitmap);
						} else
						{
							setWallpaper(activity, wallpaperBitmap);
						}
					}
				} catch (FileNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : FileNotFoundException", e);
				} catch (IOException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : IOException", e);
				} catch (ActivityNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : ActivityNotFoundException", e);
				} catch (NullPointerException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : NullPointerException", e);
				} catch (RuntimeException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : RuntimeException", e);
				} catch (Exception e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : Exception", e);
				}
				activity.finish();
			}
		});
		t.start();
	}

	/**
	 * imageUri is not used. The bitmap comes only from ImageUtil.solidColor.
	 */
	public static void solidColor(final Activity activity, final Uri imageUri)
	{
		// Uses the same dialog, thread, lock screen or home choice, and finish step as exact.
		activity.showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					Bitmap wallpaperBitmap = null;
					wallpaperBitmap = ImageUtil.solidColor(activity);
					if (wallpaperBitmap != null)
					{
						if (StaticConfig.doLockScreen)
						{
							setLockscreen(activity, wallpaperBitmap);
						} else
						{
							setWallpaper(activity, wallpaperBitmap);
						}
					}
				} catch (FileNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : FileNotFoundException", e);
				} catch (IOException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : IOException", e);
				} catch (ActivityNotFoundException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : ActivityNotFoundException", e);
				} catch (NullPointerException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : NullPointerException", e);
				} catch (RuntimeException e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : RuntimeException", e);
				} catch (Exception e)
				{
					Log.e(DEBUG_TAG, "Stretch Portrait : Exception", e);
				}
				activity.finish();
			}
		});
		t.start();
	}
}
