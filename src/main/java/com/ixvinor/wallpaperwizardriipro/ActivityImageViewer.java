/*
 * Shows one picture at a time above a thumbnail strip and passes the current picture, with
 * computed wallpaper dimensions as extras, to the app's other activities through custom intent
 * actions. State is almost all static and shared: image lists and indexes in MainView, settings in
 * StaticConfig, dimensions in WallpaperUtil. onCreate loads settings, wires the views, sets the
 * cache path and opens either an image named by the intent or a default list. It then runs
 * getDirUriTask to build the directory map, and dirUpdated blocks directory and preference actions
 * until that task ends. Both dimension setup methods run on create and on each resume, and results
 * return through onActivityResult by request code.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.ActionMode;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.view.Window;
import com.nineoldandroids.animation.ObjectAnimator;
import com.ixvinor.adapter.AdapterGridViewImage;
import com.ixvinor.adapter.AdapterLittleImageGallery;
import com.ixvinor.colorpicker.ColorPickerDialog;
import com.ixvinor.database.HomeAppWallpaperInfoRecord;
import com.ixvinor.database.HomeAppWallpaperInfoTable;
import com.ixvinor.dialog.DialogCheckHomeApp;
import com.ixvinor.dialog.DialogImageAction;
import com.ixvinor.dialog.DialogSetWallpaper;
import com.ixvinor.gesture.MyGestureDetector;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.task.NoScrollStartTask;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.Util;
import com.ixvinor.util.WallpaperUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

public class ActivityImageViewer extends SherlockActivity
{
	private static final String DEBUG_TAG = ActivityImageViewer.class.getSimpleName();
	/**
	 * Decode format for the main image and the thumbnails. onCreate and onStart replace it with
	 * Bitmap.Config.valueOf(StaticConfig.inAppImageQuality), so ARGB_4444 only holds until the
	 * first of them runs. valueOf throws IllegalArgumentException for a name that is not a Config
	 * constant.
	 */
	static Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_4444;
	static int imageSize = 0;

	/**
	 * Most recently created instance, kept static so the static helpers and the anonymous
	 * listeners can reach the activity. Static methods such as startActivitySetWallpaperIntent use
	 * it for toasts and dialogs even when they are handed another activity.
	 */
	private static Activity thisActivity = null;
	/**
	 * Item ids for the set and options submenus. Each value also serves as the item's order, so
	 * items appear sorted by these numbers, 12 to 22.
	 */
	private static final int PROCESS_IMAGE = 12;
	private static final int BACKGROUND = 13;
	private static final int SETSG3 = 14;
	private static final int CURRENT_WALLPAPER = 15;
	private static final int SAVE = 16;
	private static final int SHARE = 17;
	private static final int IMAGEINFO = 19;
	private static final int WALLPAPER_HISTORY = 20;
	private static final int PREVIEW = 21;
	private static final int QUICK = 22;

	/**
	 * Placement modes, used both as menu item ids and as the setWallpaperType extra sent with the
	 * SETWALLPAPER intent. They run from 3 to 11 and share one switch in onOptionsItemSelected
	 * with the ids 12 to 22 above, where a duplicate value would not compile.
	 */
	public static final int CROP_EXACT = 3;
	public static final int CROP_LANDSCAPE = 4;
	public static final int CROP_PORTRAIT = 5;
	public static final int CROP_SCALE = 6;
	public static final int EXACT = 7;
	public static final int SCALE = 8;
	public static final int STRETCH_LANDSCAPE = 9;
	public static final int STRETCH_PORTRAIT = 10;
	public static final int SOLID_COLOR = 11;
	
	/**
	 * Set when onCreate loaded a single default directory instead of all pictures. While it is
	 * true, onStart does not swap in MainView.allPictures, and getImageInfo skips its reload
	 * unless the search setting changed. getDirUriTask clears it once the map is built.
	 */
	public  static boolean defaultSet = false;
	/**
	 * False from the start of getDirUriTask until it ends, true afterwards. The up button, both
	 * preferences entries and getImageInfo test it, so none of them acts on half-built lists.
	 * Being static, it keeps its value across activity instances.
	 */
	public  static boolean dirUpdated = false;

	/**
	 * Manual width and height fields of the dialog built by showFixDisplayIssueDialog. They are
	 * static so that dialog's OK listener can read them. Each call of that method replaces them
	 * with the new dialog's fields before the dialog is shown.
	 */
	private static EditText editManualScaleWidth = null;
	private static EditText editManualScaleHeight = null;
	/**
	 * Zoom control assigned in setViews. Both action modes also spin it with a rotation animation
	 * when they start.
	 */
	private static SeekBar zoomSeekBar = null;

	/**
	 * Adapter over MainView.currentImages for the thumbnail strip. Code that replaces that list
	 * passes the new one to setImageList and calls notifyDataSetChanged so the strip redraws.
	 */
	public static AdapterLittleImageGallery littleImageGalleryAdapter = null;

	public static Gallery littleImageGallery = null;

	public Button btnPlugin = null;
	
	/**
	 * Set by onActivityResult when a directory, a gallery position or a processed image was
	 * chosen. While it is true, onStart keeps the current list, and onResume skips its reload
	 * unless StaticConfig.deriveImageSearchChanged is set. onResume resets it only inside that
	 * reload branch.
	 */
	private boolean dirSelected = false;
	/**
	 * True when the launching intent named a single image file; receiveIntent sets it. onStart
	 * then skips the stored default directory, and getImageInfo skips its reload unless the search
	 * setting changed. In this case finish clears the directory map instead of opening the home
	 * screen.
	 */
	private boolean imageFromDir = false;
	
    private ActionMode setLockscreenMode;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Set first because setViews, the tasks started below and the static helpers all reach the
		// activity through this field.
		thisActivity = this;
		// The theme and the overlay feature must be in place before super.onCreate and
		// setContentView. With the overlay feature the content lays out under the action bar
		// instead of below it.
		setTheme(R.style.Theme_Sherlock);

		// action bar overlay
		requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);

		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
				
		// Applies the app's chosen locale before any text is loaded; onResume checks again for a
		// change.
		AppLocale.getInstance(thisActivity).setDefaultLocale();

		imageFromDir = false;

		getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.ab_bg_black));

		// The inner try catches only OutOfMemoryError and leaves the activity open. The outer one
		// ends the activity for every Exception, including an IllegalArgumentException from
		// Bitmap.Config.valueOf further down.
		try
		{
			try
			{
				// Runs before any of the StaticConfig settings below is read.
				Preferences.getPrefs(thisActivity);

				// Locks the orientation only when the setting names one; UNSPECIFIED leaves
				// rotation to the system.
				if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
				{
					thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
				}

				setContentView(R.layout.imagevieweractivity);

				if (StaticConfig.fullScreen)
				{
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}

				// Passes the stored GallerySize, or 3 when none is stored.
				ImageUtil.getGridViewImageViewWidth(thisActivity, StaticConfig.preferences.getInt("GallerySize", 3));

				// setViews must run before the intent is handled. receiveIntent and the list
				// loading below write to MainView.iv, MainView.rl and littleImageGalleryAdapter,
				// which setViews creates.
				setViews();
				
				// The cache path lives on external storage, so without mounted media the activity
				// cannot continue. It shows a toast and finishes, and the return skips the rest.
				// Example: for package p the path is the storage root plus /Android/data/p/cache.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
				{
					StaticConfig.cachePath = Environment.getExternalStorageDirectory() + File.separator + "Android" + 
					File.separator + "data" + File.separator + thisActivity.getPackageName() + File.separator + "cache";
					Log.s(DEBUG_TAG, "CachePath = " + StaticConfig.cachePath);
				} else
				{
					Log.e(DEBUG_TAG, "WW CachePath NOT SET!");
					Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_LONG).show();
					// Goes through the finish override below, which starts the home screen because
					// imageFromDir is still false at this point.
					finish();
					return;
				}

				try
				{
					Intent intent = getIntent();
					// receiveIntent returns true only when the intent named an image file whose
					// directory was loaded; otherwise a default list is loaded here.
					if (!receiveIntent(intent))
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.LOAD_IMAGES), Toast.LENGTH_LONG).show();
						// Both "none" and "All-Images" mean no default directory, so every picture
						// is loaded. Any other value is a directory key whose images become the
						// current list at once.
						if (StaticConfig.defaultDir.equals("none") || StaticConfig.defaultDir.equals("All-Images"))
						{
							// Only allPictures is filled here. onStart later makes it the current
							// list, because defaultSet stays false on this path.
							MainView.allPictures = MainView.getImageList(thisActivity);
						} else
						{
							MainView.setImageList(MainView.getImageListFromDir(this, StaticConfig.defaultDir));
							littleImageGalleryAdapter.setImageList(MainView.currentImages);
							littleImageGalleryAdapter.notifyDataSetChanged();
							// Keeps onStart from replacing this directory's list with all pictures
							// until getDirUriTask has built the map.
							defaultSet = true;
						}
					}

					// The directory scan is skipped only when DIR_INIT_SCAN is on and a map
					// already exists. receiveIntent turns DIR_INIT_SCAN off, so opening a single
					// image always triggers a scan.
					if (!StaticConfig.DIR_INIT_SCAN || MainView.dirToPictureImages.isEmpty())
					{
						getDirUriTask getDirUri = new getDirUriTask();
						// From Honeycomb on, execute() runs AsyncTasks one at a time. The scan is
						// therefore put on the thread pool so it does not queue behind
						// NoScrollStartTask or other serial tasks.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
						{
							getDirUri.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, thisActivity);
						} else
						{
							getDirUri.execute(thisActivity);
						}
					}
				} catch (IOException ex)
				{
					Log.e(DEBUG_TAG, "on Create : IOException", ex);
				}

				// The dimensions must be ready before any intent below or in the menu handlers
				// copies them into extras.
				if (StaticConfig.RUN_NOSCROLL_SERVICE)
					setupAllWallpaperSettingDimensionsNoScroll(thisActivity);
				else
					setupAllWallpaperSettingDimensionsScroll(thisActivity);
				

				// Read again after setup. An unknown name throws IllegalArgumentException, which
				// the outer catch turns into finish.
				bitmapConfig = Bitmap.Config.valueOf(StaticConfig.inAppImageQuality);

				if (StaticConfig.RUN_NOSCROLL_SERVICE)
				{
					Log.i(DEBUG_TAG, "Start ... noScrollStartTask()");
					// Started with execute(), so on Honeycomb and later it queues on the serial
					// executor behind any other task started that way.
					NoScrollStartTask noScrollStart = new NoScrollStartTask(thisActivity);
					noScrollStart.execute(thisActivity);
				}
			} catch (OutOfMemoryError ex)
			{
				Log.e(DEBUG_TAG, "OutOfMemoryError", ex);
			}
		} catch (IndexOutOfBoundsException ex)
		{
			// Each failure that escapes the inner try is logged and ends the activity. The
			// narrower types must come before Exception, because Java rejects a catch made
			// unreachable by an earlier, broader one.
			Log.e(DEBUG_TAG, "IndexOutOfBoundsException", ex);
			finish();
		} catch (android.content.ActivityNotFoundException ex)
		{
			Log.e(DEBUG_TAG, "ActivityNotFoundException", ex);
			finish();
		} catch (NullPointerException ex)
		{
			Log.e(DEBUG_TAG, "NullPointerException", ex);
			finish();
		} catch (RuntimeException ex)
		{
			Log.e(DEBUG_TAG, "RuntimeException", ex);
			finish();
		} catch (Exception ex)
		{
			Log.e(DEBUG_TAG, "Exception", ex);
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		
		// Rereads the display size after rotation so later intents carry it; for example, 1080 x
		// 1920 in portrait becomes 1920 x 1080. The stored wallpaper width and height keep the
		// values from the last setup call, and androidWPHeight again follows the display height.
		WallpaperUtil.displayWPWidth = thisActivity.getResources().getDisplayMetrics().widthPixels;
		WallpaperUtil.displayWPHeight = thisActivity.getResources().getDisplayMetrics().heightPixels;
		WallpaperUtil.androidWPHeight = WallpaperUtil.displayWPHeight;
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// A cancelled child still leaves the viewer usable. After the directory list the current
		// image is shown again, and after the gallery its cached grid images are cleared; the
		// other cases only show a toast.
		if (resultCode == Activity.RESULT_CANCELED)
		{
			switch (requestCode)
			{
				case StaticConfig.REQUEST_DIR:
					MainView.setImageInImageView(thisActivity);
					Toast.makeText(thisActivity, getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					break;
				case StaticConfig.REQUEST_GALLERYVIEW:
					// Clears the grid thumbnails kept by the gallery, as the OK branch also does.
					AdapterGridViewImage.cleanCacheImages(true);
					Toast.makeText(thisActivity, getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					break;
				case StaticConfig.REQUEST_CROP_IMAGE:
					Toast.makeText(thisActivity, getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					break;
				case StaticConfig.REQUEST_SETWALLPAPER:
				case StaticConfig.REQUEST_PROCESSIMAGE:
					Toast.makeText(thisActivity, getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
			}
		} else if (resultCode == Activity.RESULT_OK)
		{
			switch (requestCode)
			{
				case StaticConfig.REQUEST_GALLERYVIEW:
					// The gallery returns the tapped index and the directory key. The index is
					// stored first, and then the key's list from the directory map becomes the
					// current list, so both refer to the same directory.
					Bundle extras = data.getExtras();
					if (extras != null)
					{
						MainView.currentImageIndex = extras.getInt("newIndexPosition");
						MainView.setImageList(MainView.dirToPictureImages.get(extras.getString("dirHashKey")));
						littleImageGalleryAdapter.setImageList(MainView.currentImages);
						littleImageGalleryAdapter.notifyDataSetChanged();
						MainView.setImageInImageView(thisActivity);
						// Tells onStart and onResume to keep this choice instead of loading the
						// default list.
						dirSelected = true;
						AdapterGridViewImage.cleanCacheImages(true);
					}
					break;
				// Unlike the gallery branch, dirSelected and the index are set even when no key
				// came back. The current image is redrawn in every case at the end of the branch.
				case StaticConfig.REQUEST_DIR:
					extras = data.getExtras();
					if (extras != null)
					{
						dirSelected = true;
						MainView.currentImageIndex = extras.getInt("newIndexPosition");
						String dir = extras.getString("dirHashKey");
						if (dir != null)
						{
							MainView.setImageList(MainView.dirToPictureImages.get(extras.getString("dirHashKey")));
							littleImageGalleryAdapter.setImageList(MainView.currentImages);
							littleImageGalleryAdapter.notifyDataSetChanged();
							MainView.setImageInImageView(thisActivity);
						}
					}
					MainView.setImageInImageView(thisActivity);
					break;
				// The progress dialog is created through onCreateDialog and shown; a worker thread
				// then dismisses it and ends the activity. An IllegalArgumentException from
				// dismissDialog is logged, so finish still runs.
				case StaticConfig.REQUEST_CROP_IMAGE:
					showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{
								dismissDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
							} catch (IllegalArgumentException ex)
							{
								Log.e(DEBUG_TAG, "REQUEST_CROP_IMAGE : IllegalArgumentException", ex);
							}
							finish();
						}
					}).start();
					break;
				// The wallpaper activity reported success, so the stored noScroll preference
				// decides which WallpaperUtil mode is applied before the viewer closes.
				case StaticConfig.REQUEST_SETWALLPAPER:

					if (StaticConfig.preferences.getBoolean("noScroll", false))
						WallpaperUtil.noScroll(thisActivity);
					else
						WallpaperUtil.scroll(thisActivity);
					
					finish();
					break;
				case StaticConfig.REQUEST_PROCESSIMAGE:
					Bundle bundle = data.getExtras();
					if (bundle != null)
					{
						String imageStr = bundle.getString("imageUri");
						Uri imageProcessedUri = Uri.parse(imageStr);
						
						dirSelected = true;

						Image image = new Image();
						image.setImageUri(imageProcessedUri);
						image.fixMediaStore(thisActivity);
						// Caps the list at numberUris + 1 entries. With numberUris 10 and 11
						// entries, the last one is removed and the new image added, leaving 11
						// again.
						if (MainView.currentImages.size() > MainView.numberUris)
							MainView.currentImages.remove(MainView.currentImages.size() - 1);

						MainView.currentImages.add(image);

						// Both indexes point at the appended image, so getCurrentImage and the
						// long-click range check see it.
						MainView.lastImageIndex = MainView.currentImages.size() - 1;
						MainView.currentImageIndex = MainView.lastImageIndex;

						// Uses the same lock as the thumbnail click listener, so decoding and
						// setting the main bitmap from the two paths never overlap.
						synchronized (thisActivity)
						{
							try
							{
								// Uses the same size argument and bitmapConfig as the thumbnail
								// click path. If the file is not found, the old bitmap stays and
								// setImageInImageView below redraws.
								Bitmap bitmap = image.decode(1280, bitmapConfig);
								MainView.iv.setImageBitmap(bitmap);
							} catch (FileNotFoundException ex)
							{
								Log.e(DEBUG_TAG, "REQUEST_PROCESSIMAGE : FileNotFoundException", ex);
							}
						}
					}
					MainView.setImageInImageView(thisActivity);
					break;

				default:
					break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items from the menu resource are handled by their resource ids in onOptionsItemSelected;
		// the two submenus are added in code after it.
		MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.menu, menu);
	    
	    // Submenu ids 1 and 2 are below every id in the switch of onOptionsItemSelected, so
	    // selecting a submenu header falls to the default case.
	    SubMenu setSubMenu = menu.addSubMenu(
	            Menu.NONE, 1, 1, R.string.set);
    	// Orders 21, 22 and 14 put the SETSG3 item first, then preview, then quick, whatever the
    	// order of the add calls.
    	setSubMenu.add(Menu.NONE, PREVIEW, PREVIEW, R.string.preview);
    	setSubMenu.add(Menu.NONE, QUICK, QUICK, R.string.quick);
    	setSubMenu.add(Menu.NONE, SETSG3, SETSG3, R.string.setSG3);
	    
	    MenuItem setSubMenuItem = setSubMenu.getItem();
	    setSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    
	    SubMenu optionsSubMenu = menu.addSubMenu(
	            Menu.NONE, 2, 2, R.string.Options);
        
	    optionsSubMenu.add(Menu.NONE, PROCESS_IMAGE, PROCESS_IMAGE, R.string.ProcessImage);
        optionsSubMenu.add(Menu.NONE, BACKGROUND, BACKGROUND, R.string.Background);
        optionsSubMenu.add(Menu.NONE, CURRENT_WALLPAPER, CURRENT_WALLPAPER, R.string.CurrentWallpaper);
        optionsSubMenu.add(Menu.NONE, SAVE, SAVE, R.string.save);
        optionsSubMenu.add(Menu.NONE, SHARE, SHARE, R.string.Share);
        optionsSubMenu.add(Menu.NONE, IMAGEINFO, IMAGEINFO, R.string.ImageInfo);
        optionsSubMenu.add(Menu.NONE, WALLPAPER_HISTORY, WALLPAPER_HISTORY, R.string.WallpaperHistory);
        
        MenuItem optionsSubMenuItem = optionsSubMenu.getItem();
        optionsSubMenuItem.setIcon(R.drawable.ic_action_options);
        optionsSubMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Mode choices only record the type and set setWallpaper; the check after the switch then
		// starts the matching action mode. Every case returns true except default, which defers to
		// the superclass.
		boolean setWallpaper = false;
		int setWallpaperType = 0;
		boolean return_value;
	    
		switch (item.getItemId())
		{
			case CROP_EXACT:
				setWallpaperType = CROP_EXACT;
				setWallpaper = true;
				return_value = true;
				break;
			case CROP_LANDSCAPE:
				setWallpaperType = CROP_LANDSCAPE;
				setWallpaper = true;
				return_value = true;
				break;
			case CROP_PORTRAIT:
				setWallpaperType = CROP_PORTRAIT;
				setWallpaper = true;
				return_value = true;
				break;
			case CROP_SCALE:
				setWallpaperType = CROP_SCALE;
				setWallpaper = true;
				return_value = true;
				break;
			case EXACT:
				setWallpaperType = EXACT;
				setWallpaper = true;
				return_value = true;
				break;
			case SCALE:
				setWallpaperType = SCALE;
				setWallpaper = true;
				return_value = true;
				break;
			case STRETCH_LANDSCAPE:
				setWallpaperType = STRETCH_LANDSCAPE;
				setWallpaper = true;
				return_value = true;
				break;
			case STRETCH_PORTRAIT:
				setWallpaperType = STRETCH_PORTRAIT;
				setWallpaper = true;
				return_value = true;
				break;
			case SOLID_COLOR:
				setWallpaperType = SOLID_COLOR;
				setWallpaper = true;
				return_value = true;
				break;
			// Sends the current image to the PROCESSIMAGE activity with every dimension and
			// display setting. processType "process" sets this request apart from the saveImage
			// ones, and the result comes back to the REQUEST_PROCESSIMAGE branch of
			// onActivityResult.
			case PROCESS_IMAGE:
				try
				{
					if (MainView.imagesAvailable())
					{
						if (MainView.getCurrentImage() != null)
						{
							Intent processImageIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.PROCESSIMAGE");

							processImageIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
							processImageIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
							processImageIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
							processImageIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
							processImageIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
							processImageIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
							processImageIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
							processImageIntent.putExtra("ivHeight", MainView.iv.getHeight());
							processImageIntent.putExtra("bgColor", StaticConfig.backGroundColor);
							processImageIntent.putExtra("imageSize", StaticConfig.imageSize);
							processImageIntent.putExtra("highDef", StaticConfig.highDef);
							processImageIntent.putExtra("processType", "process");
							processImageIntent.putExtra("cachePath", StaticConfig.cachePath);
							processImageIntent.putExtra("debug", Log.debug);
							
							this.startActivityForResult(processImageIntent, StaticConfig.REQUEST_PROCESSIMAGE);
						} else
						{
							Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
						}
					} else
					{
						if (!MainView.mediaMounted())
							Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} catch (IndexOutOfBoundsException ex)
				{
					// An index past the end of the list is reset to the first image, so the next
					// action starts from a valid position.
					MainView.currentImageIndex = 0;
					Log.e(DEBUG_TAG, "IndexOutOfBoundsException", ex);
				}
				return_value = true;
				break;
				
			// Opens the color picker for the list background on MainView.rl, starting from the
			// stored listBackgroundColor or black.
			case BACKGROUND:
				if (MainView.imagesAvailable())
				{
					if (!thisActivity.isFinishing())
					{
						int color = StaticConfig.preferences.getInt("listBackgroundColor", Color.BLACK);
						ColorPickerDialog colorPickerDialog = new ColorPickerDialog(thisActivity, color, MainView.rl,
								false, false);
						colorPickerDialog.setAlphaSliderVisible(true); // optional
						colorPickerDialog.show();
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			// Routed through the shared check below, which opens SetLockscreenActionMode instead
			// of SetWallpaperActionMode.
			case SETSG3:
				setWallpaperType = SETSG3;
				setWallpaper = true;
				return_value = true;
				break;
				
			// Reads the wallpaper now in use and, if one is returned, offers ActivityResizeImage's
			// save-file dialog for it. No image-list check is made because the current picture is
			// not involved.
			case CURRENT_WALLPAPER:
				Bitmap saveBitmap = ImageUtil.getCurrentWallpaper(thisActivity);
				if (saveBitmap != null)
				{
					if (!thisActivity.isFinishing())
					{
						ActivityResizeImage.saveFilename(thisActivity, saveBitmap).show();
					}

				} else
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.failedToGetCurrentWallpaper),
							Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			// Save and share send the same RESIZEIMAGE request with processType saveImage. The
			// returned file is appended to the list by the REQUEST_PROCESSIMAGE branch.
			case SAVE:
			case SHARE:
				if (MainView.imagesAvailable())
				{
					if (MainView.getCurrentImage() != null)
					{
						Intent resizeIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.RESIZEIMAGE");

						resizeIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
						resizeIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
						resizeIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
						resizeIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
						resizeIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
						resizeIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
						resizeIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
						resizeIntent.putExtra("ivHeight", MainView.iv.getHeight());
						resizeIntent.putExtra("bgColor", StaticConfig.backGroundColor);
						resizeIntent.putExtra("imageSize", StaticConfig.imageSize);
						resizeIntent.putExtra("cachePath", StaticConfig.cachePath);
						resizeIntent.putExtra("highDef", StaticConfig.highDef);
						resizeIntent.putExtra("processType", "saveImage");
						resizeIntent.putExtra("debug", Log.debug);
						
						this.startActivityForResult(resizeIntent, StaticConfig.REQUEST_PROCESSIMAGE);
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			// An index past lastImageIndex means the image left the list, so a toast replaces the
			// info dialog. An IndexOutOfBoundsException from a shrinking list is also caught.
			case IMAGEINFO:
				if (MainView.imagesAvailable())
				{
					try
					{
						if (MainView.currentImageIndex <= MainView.lastImageIndex)
						{
							if (!thisActivity.isFinishing())
							{
								DialogImageAction imageActionDialog = new DialogImageAction(thisActivity,
										littleImageGalleryAdapter);
								imageActionDialog.createImageActionDialog(MainView.currentImageIndex, MainView.currentImages,
										false).show();
							}
						} else
						{
							Toast.makeText(thisActivity, getResources().getString(R.string.imageDeleted),
									Toast.LENGTH_SHORT).show();
						}
					} catch (IndexOutOfBoundsException ex)
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.InternalErrorSorry),
								Toast.LENGTH_SHORT).show();
						Log.e(DEBUG_TAG, "btnImageInfo.setOnClickListener : IndexOutOfBoundsException", ex);
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			// History opens only when it is enabled; otherwise a dialog asks to enable it. OK both
			// commits wallpaperHistory to preferences and sets StaticConfig.doWallpaperHist, so
			// the next selection opens the history screen.
			case WALLPAPER_HISTORY:
				if (StaticConfig.doWallpaperHist)
				{
					Intent historyIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.HISTORY");
					historyIntent.putExtra("cachePath", StaticConfig.cachePath);
					historyIntent.putExtra("debug", Log.debug);
					startActivity(historyIntent);

				} else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
					builder.setTitle(thisActivity.getResources().getString(R.string.WallpaperHistory));
					builder.setIcon(R.drawable.checkmark);
					builder.setMessage(thisActivity.getResources().getString(R.string.WallpaperHistoryText) + "?")
							.setCancelable(false)
							.setPositiveButton(thisActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									SharedPreferences.Editor editor = StaticConfig.preferences.edit();
									editor.putBoolean("wallpaperHistory", true);
									editor.commit();

									StaticConfig.doWallpaperHist = true;
								}
							}).setNegativeButton(thisActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});

					if (!thisActivity.isFinishing())
					{
						builder.create().show();
					}
				}
				return_value = true;
				break;
			// Carries the same extras as save, but the request code is REQUEST_SETWALLPAPER, so an
			// OK result applies the scroll mode and closes the viewer.
			case PREVIEW:
				if (MainView.imagesAvailable())
				{
					if (MainView.getCurrentImage() != null)
					{
						Intent previewIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.PREVIEW");

						previewIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
						previewIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
						previewIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
						previewIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
						previewIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
						previewIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
						previewIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
						previewIntent.putExtra("ivHeight", MainView.iv.getHeight());
						previewIntent.putExtra("bgColor", StaticConfig.backGroundColor);
						previewIntent.putExtra("imageSize", StaticConfig.imageSize);
						previewIntent.putExtra("cachePath", StaticConfig.cachePath);
						previewIntent.putExtra("highDef", StaticConfig.highDef);
						previewIntent.putExtra("processType", "saveImage");
						previewIntent.putExtra("debug", Log.debug);
						
						this.startActivityForResult(previewIntent, StaticConfig.REQUEST_SETWALLPAPER);
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			case QUICK:
				if (!thisActivity.isFinishing())
				{
					DialogSetWallpaper dialogSetWallpaper = new DialogSetWallpaper(thisActivity);
					dialogSetWallpaper.show();
				}
				return_value = true;
				break;
			// The up button opens the directory list only after getDirUriTask has finished,
			// because that list comes from MainView.dirToPictureImages. The DIR result lands in
			// the REQUEST_DIR branch.
			case android.R.id.home:
				if (dirUpdated)
				{
					if (MainView.imagesAvailable())
					{
						new Thread(new Runnable()
						{
							public void run()
							{
								Intent dirIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.DIR");
						        startActivityForResult(dirIntent, StaticConfig.REQUEST_DIR);
							}
						}).start();

					} else
					{
						if (!MainView.mediaMounted())
							Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.ImageUpdating), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
				
	        // Both mode items send a broadcast within the app and close the viewer. No-scroll is
	        // refused with a toast when its service is disabled.
	        case R.id.scrollable:
	        	thisActivity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
				finish();
				return_value = true;
				break;
			case R.id.no_scroll:
				if (StaticConfig.RUN_NOSCROLL_SERVICE)
				{
					thisActivity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_NOSCROLL"));
					finish();
				} else
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.NoScrollServiceDisabled), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
	        case R.id.fix:
				if (!thisActivity.isFinishing())
				{
					showFixDisplayIssueDialog(thisActivity);
				}
				return_value = true;
				break;
	        case R.id.fixBS:
				WallpaperUtil.fixCurrentWallpaper(thisActivity);
				return_value = true;
				break;
	        // Preferences are blocked while the directory scan runs, as with the up button.
	        case R.id.preferences:
				if (dirUpdated)
				{
					Intent preferencesIntent = new Intent();
					preferencesIntent.setAction("com.ixvinor.wallpaperwizardriipro.action.PREFERENCES");
					startActivity(preferencesIntent);
				} else
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.ImageUpdating), Toast.LENGTH_SHORT).show();
				}
				return_value = true;
				break;
			default:	    
				return_value = super.onOptionsItemSelected(item);
				break;
		}
		
		// Shared gate for every mode choice: images must exist and the current one must not be
		// bad. The failure toast checks for no media first, then a bad image, then no images.
		if (setWallpaper)
		{
			if (MainView.imagesAvailable() && !MainView.badImage())
			{
				if (setWallpaperType == SETSG3)
		        {
		            setLockscreenMode = startActionMode(new SetLockscreenActionMode());
		        }
				else
				{
		            startActionMode(new SetWallpaperActionMode(setWallpaperType));
				}
			} else
			{
				if (!MainView.mediaMounted())
					Toast.makeText(thisActivity, getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
				else if (MainView.badImage())
					Toast.makeText(thisActivity, getResources().getString(R.string.badImages), Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
			}
		}

		return return_value;
	}

	/**
	 * Touches on the activity window go to the shared gesture detector, and the event counts as
	 * consumed only when the detector handled it. A NullPointerException is logged and the event
	 * is left unhandled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		boolean stopPropagationEvent = false;
		try
		{
			if (MyGestureDetector.gestureDetector.onTouchEvent(event))
			{
				stopPropagationEvent = true;
			}
		} catch (NullPointerException ex)
		{
			Log.e(DEBUG_TAG, "onTouchEvent : NullPointerException", ex);
		}

		return stopPropagationEvent;
	}

	/**
	 * Activity.showDialog calls this once per id and reuses the result, so each id gets one
	 * indeterminate, cancelable progress dialog with its own message. An unknown id still gets a
	 * dialog, only without a message.
	 */
	@Override
	protected ProgressDialog onCreateDialog(int id)
	{
		ProgressDialog loadingDialog = new ProgressDialog(thisActivity);

		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);

		if (id == StaticConfig.ID_DIALOG_SETWALLPAPER)
		{
			loadingDialog.setMessage(thisActivity.getString(R.string.wallpaper));
		} else if (id == StaticConfig.ID_DIALOG_CALL_CROP)
		{
			loadingDialog.setMessage(getResources().getString(R.string.LOAD_CROP_MSG));
		} else if (id == StaticConfig.ID_DIALOG_CALL_DIRVIEW)
		{
			loadingDialog.setMessage(getResources().getString(R.string.EXPAND_DIR));
		} else if (id == StaticConfig.ID_DIALOG_CALL_PLUGINVIEW)
		{
			loadingDialog.setMessage(getResources().getString(R.string.DETECT_PLUGIN_MSG));
		} else if (id == StaticConfig.ID_DIALOG_GET_DIR)
		{
			loadingDialog.setMessage(getResources().getString(R.string.GET_DIRS));
		} else if (id == StaticConfig.ID_DIALOG_GETIMAGES)
		{
			loadingDialog.setMessage(getResources().getString(R.string.LOAD_IMAGES));
		}

		return loadingDialog;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * onLowMemory is invoked first to release memory. A viewer opened on one image clears the
	 * directory map, so the next onCreate finds it empty and rescans; any other exit starts the
	 * home screen. A NullPointerException is logged, so super.finish always runs.
	 */
	@Override
	public void finish()
	{
		try
		{
			thisActivity.onLowMemory();

			if (imageFromDir)
			{
				imageFromDir = false;
				MainView.dirToPictureImages.clear();
			} else
			{
				Util.startHomeActivity(thisActivity);
			}
		} catch (NullPointerException ex)
		{
			Log.e(DEBUG_TAG, "finish : NullPointerException", ex);
		}

		super.finish();
	}

	@Override
	protected void onStop()
	{
		// MainView.cleanup runs on every stop, before the superclass call.
		MainView.cleanup();

		super.onStop();
	}

	@Override
	protected void onStart()
	{
		// Preferences and the decode format are reread on each start, so changed settings apply
		// when the viewer returns.
		super.onStart();

		Preferences.getPrefs(thisActivity);
		bitmapConfig = Bitmap.Config.valueOf(StaticConfig.inAppImageQuality);
		
		// Unless a result just chose a list, the list is rebuilt. It becomes the stored default
		// directory when preferences hold listDirs, the map has that key and no single image was
		// opened. Otherwise it becomes all pictures, unless defaultSet keeps the directory
		// onCreate loaded. Example: on a first start the default directory is not yet in the map,
		// so the list falls to allPictures.
		if (!dirSelected)
		{
			if (StaticConfig.preferences.contains("listDirs") && MainView.dirToPictureImages != null && !imageFromDir && MainView.dirToPictureImages.containsKey(StaticConfig.defaultDir)) 
			{
				MainView.setImageList(MainView.dirToPictureImages.get(StaticConfig.defaultDir));
				littleImageGalleryAdapter.setImageList(MainView.currentImages);
				littleImageGalleryAdapter.notifyDataSetChanged();
			} else
			{
				if (!defaultSet)
				{
					MainView.setImageList(MainView.allPictures);
					littleImageGalleryAdapter.setImageList(MainView.currentImages);
					littleImageGalleryAdapter.notifyDataSetChanged();
				}
			}
			
			// With no images the background turns black and the nofile picture replaces the last
			// bitmap.
			if (MainView.imagesAvailable())
			{
				MainView.setImageInImageView(thisActivity);
			} else
			{
				MainView.rl.setBackgroundColor(Color.BLACK);
				MainView.iv.setImageResource(R.drawable.nofile);
			}
			dirSelected = false;
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Reapplies the app locale on each resume. When the language changed, the flag is cleared
		// first so the restarted activity does not loop; then the viewer finishes and starts its
		// own intent again with CLEAR_TOP and NEW_TASK. The rest of this method still runs on the
		// finishing instance.
		AppLocale.getInstance(thisActivity).setDefaultLocale();

		if (AppLocale.getInstance(thisActivity).languageChanged())
		{
			AppLocale.getInstance(thisActivity).setLanguageChanged(false);
			Intent intent = getIntent();
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			finish();
			startActivity(intent);
		}
		Preferences.getPrefs(thisActivity);

		getSupportActionBar().setIcon(R.drawable.dir);
		
		// The media reload runs only when no result just chose a list, or when the image search
		// setting changed. getImageInfo itself runs only when MediaStore is in use or that setting
		// changed, and the change flag is cleared right after. An OutOfMemoryError ends the
		// activity.
		if (!dirSelected || StaticConfig.deriveImageSearchChanged)
		{
			try
			{
				if (StaticConfig.useMediastore || StaticConfig.deriveImageSearchChanged)
				{
					getImageInfo();
					StaticConfig.deriveImageSearchChanged = false;
				}
			} catch (OutOfMemoryError ex)
			{
				Toast.makeText(thisActivity, getResources().getString(R.string.OutOfMemory), Toast.LENGTH_SHORT).show();
				Log.e(DEBUG_TAG, "onResume : OutOfMemoryError", ex);
				finish();
			}
			dirSelected = false;
		}

		if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
		{
			thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
		}

		// Recomputed on each resume, since the home app, preferences or orientation may differ
		// from the last run.
		if (StaticConfig.RUN_NOSCROLL_SERVICE)
			setupAllWallpaperSettingDimensionsNoScroll(thisActivity);
		else
			setupAllWallpaperSettingDimensionsScroll(thisActivity);
		
		littleImageGalleryAdapter.notifyDataSetChanged();

		try
		{
			// Shows the file name as the title when showFileNamesOff is true, which is also its
			// default, and an empty title otherwise. The subtitle is the last path segment of the
			// directory, for example Trips for /sdcard/Pictures/Trips.
			if (MainView.getCurrentImage() != null)
			{
				if (StaticConfig.preferences.getBoolean("showFileNamesOff", true))
				{
					getSupportActionBar().setTitle(MainView.getCurrentImage().getFilename());
				} else
				{
					getSupportActionBar().setTitle("");
				}
				File dirName = new File(MainView.getCurrentImage().getDir());
				getSupportActionBar().setSubtitle(dirName.getName());
			} else
			{
				Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
			}
		} catch (NullPointerException ex)
		{
			Log.e(DEBUG_TAG, "onResume : NullPointerException", ex);
		} catch (NoSuchMethodError ex)
		{
			Log.e(DEBUG_TAG, "onResume : NoSuchMethodError", ex);
		} catch (Exception ex)
		{
			Log.e(DEBUG_TAG, "onResume : Exception", ex);
		}
	}

	private void setViews()
	{
		// The layout, gesture detector and touch listener go into static fields of MainView and
		// MyGestureDetector, where the rest of the app reads them.
		MainView.rl = (RelativeLayout) findViewById(R.id.RLayout);
		MyGestureDetector.gestureDetector = new GestureDetector(new MyGestureDetector(thisActivity));
		// Always returns false, so the image view's own handling, including the long click set
		// below, still receives each event. When the detector handled a gesture, the title and
		// subtitle are refreshed from MainView.getCurrentImage.
		MyGestureDetector.gestureListener = new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				boolean stopPropagationEvent = false;
				if (MyGestureDetector.gestureDetector.onTouchEvent(event))
				{
					try
					{
						if (MainView.getCurrentImage() != null)
						{
							if (StaticConfig.preferences.getBoolean("showFileNamesOff", true))
							{
								getSupportActionBar().setTitle(MainView.getCurrentImage().getFilename());
							} else
							{
								getSupportActionBar().setTitle("");
							}
							File dirName = new File(MainView.getCurrentImage().getDir());
							getSupportActionBar().setSubtitle(dirName.getName());
						} else
						{
							Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT)
									.show();
						}
					} catch (NullPointerException ex)
					{
						Log.e(DEBUG_TAG, "MyGestureDetector.gestureListener : NullPointerException", ex);
					} catch (NoSuchMethodError ex)
					{
						Log.e(DEBUG_TAG, "MyGestureDetector.gestureListener : NoSuchMethodError", ex);
					} catch (Exception ex)
					{
						Log.e(DEBUG_TAG, "MyGestureDetector.gestureListener : Exception", ex);
					}
				}
				return stopPropagationEvent;
			}
		};
		// Instantiate the ImageView, hook up the gesture listener
		// and open the image options on long click.
		MainView.iv = (ImageView) findViewById(R.id.imgView);
		MainView.iv.setOnTouchListener(MyGestureDetector.gestureListener);
		MainView.iv.setLongClickable(true);
		// A long click spins and fades the image for 2000 ms. It opens the image options only when
		// currentImageIndex lies between 0 and lastImageIndex; otherwise the image counts as
		// deleted.
		MainView.iv.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				try
				{
					ObjectAnimator.ofFloat(v, "rotationY", 0, 180, 0).setDuration(2000).start();
					ObjectAnimator.ofFloat(v, "alpha", 1, 0, 1).setDuration(2000).start();

					if (MainView.currentImageIndex <= MainView.lastImageIndex && MainView.currentImageIndex >= 0)
					{
						if (!thisActivity.isFinishing())
						{
							createImageOptionsDialog(thisActivity).show();
						}
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.imageDeleted), Toast.LENGTH_SHORT).show();
					}
				} catch (IndexOutOfBoundsException ex)
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.InternalErrorSorry), Toast.LENGTH_SHORT).show();
					Log.e(DEBUG_TAG, "MainView.iv.setOnLongClickListener : IndexOutOfBoundsException", ex);
				}
				return true;
			}
		});

		// Set up the Little Image Gallery
		littleImageGallery = (Gallery) findViewById(R.id.littleImageGallery);
		// One pixel of space between thumbnails.
		littleImageGallery.setSpacing(1);

		// The adapter starts on MainView.currentImages; later list swaps go through setImageList.
		littleImageGalleryAdapter = new AdapterLittleImageGallery(thisActivity, MainView.currentImages);
		littleImageGallery.setAdapter(littleImageGalleryAdapter);

		// A thumbnail tap decodes that image into the main view and only then moves
		// currentImageIndex, so a failed decode leaves the index on the old image. The lock
		// matches the one in onActivityResult.
		littleImageGallery.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView parent, View v, int position, long id)
			{
				synchronized (thisActivity)
				{
					try
					{
						ObjectAnimator.ofFloat(v, "rotationX", 0, 180, 0).setDuration(2000).start();
						ObjectAnimator.ofFloat(v, "alpha", 1, 0, 1).setDuration(2000).start();

						Bitmap bitmap = MainView.currentImages.get(position).decode(1280, bitmapConfig);
						MainView.iv.setImageBitmap(bitmap);
						MainView.currentImageIndex = position;

						try
						{
							if (MainView.getCurrentImage() != null)
							{
								if (StaticConfig.preferences.getBoolean("showFileNamesOff", true))
								{
									getSupportActionBar().setTitle(MainView.getCurrentImage().getFilename());
									// The name toast appears only under the same setting that
									// shows names in the title.
									Toast.makeText(thisActivity, MainView.currentImages.get(position).getFilename(), Toast.LENGTH_SHORT).show();
								} else
								{
									getSupportActionBar().setTitle("");
								}
							} else
							{
								Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT)
										.show();
							}
						} catch (Exception ex)
						{
							Log.e(DEBUG_TAG, "REQUEST_PROCESSIMAGE title : Exception", ex);
						}
					} catch (FileNotFoundException ex)
					{
						Log.e(DEBUG_TAG, "REQUEST_PROCESSIMAGE : FileNotFoundException", ex);
					} catch (IndexOutOfBoundsException ex)
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.InternalErrorSorry), Toast.LENGTH_SHORT)
								.show();
						Log.e(DEBUG_TAG, "littleImageGallery.setOnItemClickListener : IndexOutOfBoundsException", ex);
					}
				}
			}
		});

		// Long-pressing a thumbnail opens the image action dialog for that position rather than
		// for currentImageIndex, and it does not change the main image.
		littleImageGallery.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parentView, View v, int position, long id)
			{
				ObjectAnimator.ofFloat(v, "rotationY", 0, 180, 0).setDuration(2000).start();
				ObjectAnimator.ofFloat(v, "alpha", 1, 0, 1).setDuration(2000).start();

				if (!thisActivity.isFinishing())
				{
					DialogImageAction imageActionDialog = new DialogImageAction(thisActivity, littleImageGalleryAdapter);
					imageActionDialog.createImageActionDialog(position, MainView.currentImages, false).show();
				}
				return true;
			}
		});

		// Selection changes do nothing; only taps change the main image.
		littleImageGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parentView, View v, int position, long id)
			{}

			@Override
			public void onNothingSelected(AdapterView<?> parentView)
			{}
		});

		// Set custom Seekbar used for custom scaling of main image viewer
		// zoom wallpaper view 0 - 100%
		zoomSeekBar = (SeekBar) findViewById(R.id.seekbar);
		// Progress p limits the image to p percent of the display in each direction, truncated to
		// whole pixels. On a 1080 x 1920 display, 50 gives at most 540 x 960, and 0 gives 0 x 0.
		// CENTER_INSIDE keeps the aspect ratio inside that box.
		zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public void onStopTrackingTouch(SeekBar seekBar)
			{}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar)
			{}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				MainView.iv.setAdjustViewBounds(true);
				double tmpH = WallpaperUtil.displayWPHeight * (progress / 100.0);
				double tmpW = WallpaperUtil.displayWPWidth * (progress / 100.0);
				int maxHeight = (int) tmpH;
				int maxWidth = (int) tmpW;
				MainView.iv.setMaxHeight(maxHeight);
				MainView.iv.setMaxWidth(maxWidth);
				MainView.iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			}
		});
	}

	// Start of private methods
	private boolean receiveIntent(Intent intent)
	{
		// fromDir ends true only when a usable image file was found, and in that case allPictures
		// holds its whole directory.
		boolean fromDir = false;
		Uri imageSelectedUri = null;

		// A share intent carries the image as EXTRA_STREAM. Any other intent carries it as the
		// data URI.
		if (Intent.ACTION_SEND.equals(intent.getAction()))
		{
			Bundle extras = intent.getExtras();
			if (extras.containsKey(Intent.EXTRA_STREAM))
			{
				imageSelectedUri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);

				String scheme = imageSelectedUri.getScheme();

				// Only content and file schemes are accepted. A content URI is turned into a file
				// URI from its resolved path, so its extension and directory can be checked.
				if (scheme.equals(ContentResolver.SCHEME_CONTENT) || scheme.equals(ContentResolver.SCHEME_FILE))
				{
					if (scheme.equals(ContentResolver.SCHEME_CONTENT))
					{
						imageSelectedUri = Uri.parse("file://" + Util.getRealPathFromURI(thisActivity, imageSelectedUri));
					}
					
					// A file without an image extension shows the nofile picture and a toast.
					// fromDir stays false, so onCreate loads a default list.
					if (Util.hasImageExtension(imageSelectedUri)) 
					{
						MainView.allPictures = MainView.getImageListFromDir(thisActivity, imageSelectedUri);
						fromDir = true;
					} else
					{
						MainView.rl.setBackgroundColor(Color.BLACK);
						MainView.iv.setImageResource(R.drawable.nofile);
						Toast.makeText(thisActivity, getResources().getString(R.string.FILE_TYPE_SUPPORTED), Toast.LENGTH_LONG).show();
					}
				} else
				{
					MainView.rl.setBackgroundColor(Color.BLACK);
					MainView.iv.setImageResource(R.drawable.nofile);
					Toast.makeText(thisActivity, getResources().getString(R.string.FILE_TYPE_SUPPORTED), Toast.LENGTH_LONG).show();
				}
			}
		} else
		{
			imageSelectedUri = intent.getData();

			if (imageSelectedUri != null)
			{
				if (imageSelectedUri.getScheme().equals(ContentResolver.SCHEME_CONTENT))
				{
					imageSelectedUri = Uri.parse("file://" + Util.getRealPathFromURI(thisActivity, imageSelectedUri));
				}
				
				// Uri.EMPTY or a non-image extension is treated like any other unsupported file.
				if (imageSelectedUri.equals(Uri.EMPTY) || !Util.hasImageExtension(imageSelectedUri))
				{
					MainView.rl.setBackgroundColor(Color.BLACK);
					MainView.iv.setImageResource(R.drawable.nofile);
					Toast.makeText(thisActivity, getResources().getString(R.string.FILE_TYPE_SUPPORTED), Toast.LENGTH_LONG).show();
				} else {
					MainView.allPictures = MainView.getImageListFromDir(thisActivity, imageSelectedUri);
					fromDir = true;
				}
			}
		}

		if (fromDir)
		{
			// The list is sorted by NAME_ORDER because binarySearch needs a list sorted by the
			// same comparator. If the file is absent, binarySearch returns -(insertion point) - 1,
			// for example -3 when the file would sit at index 2.
			Collections.sort(MainView.allPictures, Image.NAME_ORDER);
			
			Image image = new Image();
			image.setImageUri(imageSelectedUri);

			MainView.currentImageIndex = Collections.binarySearch(MainView.allPictures, image, Image.NAME_ORDER);
			imageFromDir = true;
			// Turning DIR_INIT_SCAN off makes onCreate run the directory scan for this session.
			StaticConfig.DIR_INIT_SCAN = false;
		}
		return fromDir;
	}

	// Reloads the image list and directory map when the number of images
	// has changed or the image search setting was changed.
	private void getImageInfo()
	{
		try
		{
			// && binds tighter than ||, so this reads (!imageFromDir && !defaultSet) ||
			// deriveImageSearchChanged. A changed search setting always forces a reload, even for
			// an image opened from a directory or when onCreate loaded the default directory. None
			// runs while getDirUriTask still builds the lists and the map.
			if (dirUpdated && (!imageFromDir && !defaultSet || StaticConfig.deriveImageSearchChanged))
			{
				// The MediaStore count is compared with totalNumberUris. With 120 stored and 121
				// now, the lists are rebuilt; with equal counts nothing happens unless the search
				// setting changed.
				int msImagecount = MainView.getNumberImages(thisActivity);
				if (MainView.totalNumberUris != msImagecount || StaticConfig.deriveImageSearchChanged)
				{
					// Both collections are emptied on the UI thread before the worker starts.
					if (!MainView.dirToPictureImages.isEmpty())
						MainView.dirToPictureImages.clear();
					if (MainView.allPictures != null && !MainView.allPictures.isEmpty())
						MainView.allPictures.clear();

					showDialog(StaticConfig.ID_DIALOG_GET_DIR);
					// start() returns at once. Dialog 11 stays up until the worker dismisses it.
					// The worker only scans; the lists, the strip and the map are replaced on the
					// UI thread that reads them, and the strip and the current image are redrawn.
					new Thread(new Runnable()
					{
						public void run()
						{
							try
							{
								MainView.totalNumberUris = 0;
								final ArrayList<Image> images = MainView.getImageList(thisActivity);
								runOnUiThread(new Runnable()
								{
									public void run()
									{
										MainView.allPictures = images;
										MainView.setImageList(MainView.allPictures);
										littleImageGalleryAdapter.setImageList(MainView.currentImages);
										MainView.makeDirToPictureImages(thisActivity);
									}
								});
							} catch (IOException ex)
							{
								// A failed scan marks the viewer as having no images. The dialog
								// is still dismissed and the refresh below still runs.
								MainView.setNoImagesAvailable(thisActivity);
								Log.e(DEBUG_TAG, "showDialog : IOException", ex);
							}
							try
							{
								dismissDialog(StaticConfig.ID_DIALOG_GET_DIR);
							} catch (IllegalArgumentException ex)
							{
								Log.e(DEBUG_TAG, "showDialog : IllegalArgumentException", ex);
							}
							// Runs after the list swap posted above, because runOnUiThread called
							// off the UI thread queues both in posting order.
							runOnUiThread(new Runnable()
							{
								public void run()
								{
									littleImageGalleryAdapter.notifyDataSetChanged();

									if (!MainView.imagesAvailable())
									{
										MainView.rl.setBackgroundColor(Color.BLACK);
										MainView.iv.setImageResource(R.drawable.nofile);
									} else
									{
										MainView.setImageInImageView(thisActivity);
									}
								}
							});
						}
					}).start();
				}
			}
		} catch (Exception ex)
		{
			// Any other failure while deciding on or starting the reload also leaves the viewer
			// with no images.
			MainView.setNoImagesAvailable(thisActivity);
			Log.e(DEBUG_TAG, "getImageInfo : Exception", ex);
		}
	}
	
	/**
	 * Fills the WallpaperUtil dimensions for a scrolling home screen from WallpaperManager's
	 * desired minimum size and the display metrics. A desired width below the display width is
	 * replaced by twice the shorter display side: 1080 x 1920 portrait gives 2160, and so does
	 * 1920 x 1080 landscape. androidWPWidth and androidWPHeight then copy that width and the
	 * display height, and checkForHAError replaces any value below 1.
	 */
	public static void setupAllWallpaperSettingDimensionsScroll(final Activity activity)
	{
		// get the defaults for the phone
		WallpaperUtil.origWPHeight = WallpaperManager.getInstance(activity).getDesiredMinimumHeight();
		WallpaperUtil.origWPWidth = WallpaperManager.getInstance(activity).getDesiredMinimumWidth();

		// setup everything in here
		WallpaperUtil.displayWPWidth = activity.getResources().getDisplayMetrics().widthPixels;
		WallpaperUtil.displayWPHeight = activity.getResources().getDisplayMetrics().heightPixels;

		WallpaperUtil.androidWPHeight = WallpaperUtil.displayWPHeight;
		if(WallpaperUtil.origWPWidth < WallpaperUtil.displayWPWidth)
		{
			Log.e(DEBUG_TAG, "getDesiredMinimumWidth : failed = [" + WallpaperUtil.origWPWidth + "]");
			if (WallpaperUtil.displayWPHeight >= WallpaperUtil.displayWPWidth)
			{
				WallpaperUtil.origWPWidth = WallpaperUtil.displayWPWidth * 2;
			} else
			{
				WallpaperUtil.origWPWidth = WallpaperUtil.displayWPHeight * 2;
			}
		}
		WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
		// check to make sure everything is ok
		checkForHAError();

		Log.s(DEBUG_TAG, "------------------ FINAL SETTINGS Scroll -----------------------------");
		Log.s(DEBUG_TAG, "----- HA-WW : " + WallpaperUtil.origWPWidth + " x HA-WH : " + WallpaperUtil.origWPHeight);
		Log.s(DEBUG_TAG, "----- AD-WW : " + WallpaperUtil.androidWPWidth + " x AD-WH : " + WallpaperUtil.androidWPHeight);
		Log.s(DEBUG_TAG, "----- DS-WW : " + WallpaperUtil.displayWPWidth + " x DS-WH : " + WallpaperUtil.displayWPHeight);
	}

	/**
	 * Starts like the scroll version, then adds a per-home-app layer. A valid stored row for the
	 * current home app replaces the desired sizes. A new home app has its sizes stored, except
	 * when no-scroll is on, which is switched back to scroll instead. Without a resolvable home
	 * app the sizes come from the display alone. Afterwards two prompts may appear: the display
	 * settings dialog when a size is still below 1, and a reset prompt when the width equals the
	 * display width.
	 */
	public static void setupAllWallpaperSettingDimensionsNoScroll(final Activity activity)
	{
		// get the defaults for the phone
		WallpaperUtil.origWPHeight = WallpaperManager.getInstance(activity).getDesiredMinimumHeight();
		WallpaperUtil.origWPWidth = WallpaperManager.getInstance(activity).getDesiredMinimumWidth();
		
		WallpaperUtil.displayWPWidth = activity.getResources().getDisplayMetrics().widthPixels;
		WallpaperUtil.displayWPHeight = activity.getResources().getDisplayMetrics().heightPixels;
		
		WallpaperUtil.androidWPHeight = WallpaperUtil.displayWPHeight;
		if (WallpaperUtil.origWPWidth < WallpaperUtil.displayWPWidth)
		{
			Log.e(DEBUG_TAG, "getDesiredMinimumWidth : failed = [" + WallpaperUtil.origWPWidth + "]");
			if (WallpaperUtil.displayWPHeight >= WallpaperUtil.displayWPWidth)
			{
				WallpaperUtil.origWPWidth = WallpaperUtil.displayWPWidth * 2;
			} else
			{
				WallpaperUtil.origWPWidth = WallpaperUtil.displayWPHeight * 2;
			}
		}
		WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;

		// Look up the current home app
		ResolveInfo res = WallpaperUtil.getHomeApp(activity);
		
		if (res != null)
		{
			// get homeapp info from db if there
			String currentHomeApp = "none";
			HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
			HomeAppWallpaperInfoRecord newHomeAppWallpaperInfoRecord = null;
			if (datasource != null)
			{
				try
				{
					datasource.open();
					// The row is looked up by the home app's package name in the table opened with
					// StaticConfig.cachePath.
					newHomeAppWallpaperInfoRecord = datasource.selectUnique(res.activityInfo.packageName);
					datasource.close();

					// currentHomeApp moves off "none" only for a valid row, so a home app with no
					// valid stored row never matches the comparison below.
					if (newHomeAppWallpaperInfoRecord.isValid())
						currentHomeApp = newHomeAppWallpaperInfoRecord.getPackageName();
				} catch (SQLiteException ex)
				{
					Log.e(DEBUG_TAG, "setupAllWallpaperSettingDimensions : SQLiteException", ex);
				}
			}

			// if we already have homescreen app and it has not changed
			if (res.activityInfo.packageName.equals(currentHomeApp))
			{
				// get the stored dimensions from db
				WallpaperUtil.origWPHeight = newHomeAppWallpaperInfoRecord.getHeight();
				// A stored row for an unchanged home app wins over what WallpaperManager reported.
				// androidWPWidth follows it, so every intent carries the stored width.
				WallpaperUtil.origWPWidth = newHomeAppWallpaperInfoRecord.getWidth();
				Log.s(DEBUG_TAG, "----- packageName  = [" + newHomeAppWallpaperInfoRecord.getPackageName() + "]");
				Log.s(DEBUG_TAG, "----- origWPHeight = [" + WallpaperUtil.origWPHeight + "]");
				Log.s(DEBUG_TAG, "----- origWPWidth  = [" + WallpaperUtil.origWPWidth + "]");
				WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
			}
			// unless this has changed. Then we have to setup everything again.
			else
			{
				// Cleared when no-scroll is turned off below, so the sizes from that pass are not
				// stored. While the preferences stay the same, the next call enters this branch
				// again.
				boolean storeHomeAppInfo = true;
				
				// If noscroll is turned on
				// It will try to turn noscroll off
				// And it will try to set the home screen wallpaper
				if (StaticConfig.preferences.getBoolean("noScroll", false)
						&& StaticConfig.preferences.getBoolean("runNoScrollService", true))
				{
					// These display-based sizes are in effect while WallpaperUtil.scroll runs.
					// Afterwards the desired minimum sizes are read again and become the final
					// values.
					WallpaperUtil.origWPHeight = WallpaperUtil.displayWPHeight;
					WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPWidth*2);

					WallpaperUtil.scroll(activity);
					activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));

					WallpaperUtil.origWPHeight = WallpaperManager.getInstance(activity).getDesiredMinimumHeight();
					WallpaperUtil.origWPWidth = WallpaperManager.getInstance(activity).getDesiredMinimumWidth();
					WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
					Log.s(DEBUG_TAG, "----- No Scroll turned off Home App changed ");

					storeHomeAppInfo = false;
				}
				
				if (storeHomeAppInfo)
				{
					Log.s(DEBUG_TAG, "----- Home App changed ");
					// The row object read above is reset, given the new package and sizes, and
					// inserted. When no row object came back, nothing is stored.
					if (datasource != null && newHomeAppWallpaperInfoRecord != null)
					{
						// insert new info into db (adding to what we already have if found)
						try
						{
							datasource.open();

							// make changes to existing 
							newHomeAppWallpaperInfoRecord.invalidate();
							newHomeAppWallpaperInfoRecord.setPackageName(res.activityInfo.packageName);
							newHomeAppWallpaperInfoRecord.setWidth(WallpaperUtil.origWPWidth);
							newHomeAppWallpaperInfoRecord.setHeight(WallpaperUtil.origWPHeight);
							
							// insert row
							datasource.insert(newHomeAppWallpaperInfoRecord);
							datasource.close();
						} catch (NullPointerException ex)
						{
							Log.e(DEBUG_TAG, "setupAllWallpaperSettingDimensions : NullPointerException", ex);
						} catch (SQLiteException ex)
						{
							Log.e(DEBUG_TAG, "setupAllWallpaperSettingDimensions : SQLiteException", ex);
						}
					}
				}
			}
		}
		else
		{
			// Without a resolvable home app, the longer display side becomes the height and twice
			// the shorter side the width. For example, 1920 x 1080 landscape gives 1920 high and
			// 2160 wide.
			if (WallpaperUtil.displayWPHeight >= WallpaperUtil.displayWPWidth)
			{
				WallpaperUtil.origWPHeight = WallpaperUtil.displayWPHeight;
				WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPWidth*2);
			}
			else
			{
				WallpaperUtil.origWPHeight = WallpaperUtil.displayWPWidth;
				WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPHeight*2);
			}
			WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
		}
		
		// check WPHeight, WPWidth to see if they are no good...
		checkForHAError();
		
		// The orientation is only logged.
		if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			Log.s(DEBUG_TAG, "FINAL  ORIENTATION_LANDSCAPE");
		else if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
			Log.s(DEBUG_TAG, "FINAL  ORIENTATION_PORTRAIT");
		else if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE)
			Log.s(DEBUG_TAG, "FINAL  ORIENTATION_SQUARE");
		else if(activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_UNDEFINED)
			Log.s(DEBUG_TAG, "FINAL  ORIENTATION_UNDEFINED");

		Log.s(DEBUG_TAG, "------------------ FINAL SETTINGS No Scroll --------------------------------");
		Log.s(DEBUG_TAG, "----- HA-WW : " + WallpaperUtil.origWPWidth + " x HA-WH : " + WallpaperUtil.origWPHeight);
		Log.s(DEBUG_TAG, "----- AD-WW : " + WallpaperUtil.androidWPWidth + " x AD-WH : " + WallpaperUtil.androidWPHeight);
		Log.s(DEBUG_TAG, "----- DS-WW : " + WallpaperUtil.displayWPWidth + " x DS-WH : " + WallpaperUtil.displayWPHeight);
		
		// dimensions still invalid - offer the fix dialog
		if (WallpaperUtil.origWPWidth < 1 || WallpaperUtil.origWPHeight < 1)
		{
			// The display settings dialog appears here only while showfixdisplayissuedialog is
			// stored as false; that dialog's checkbox writes the key.
			if (!StaticConfig.preferences.getBoolean("showfixdisplayissuedialog", true) && !thisActivity.isFinishing())
				showFixDisplayIssueDialog(activity);
			Log.e(DEBUG_TAG, "getDesiredMinimum/Width/Height : failed");
		}
		
		// A width equal to the display width leaves nothing to scroll, so the user is asked to
		// reset. OK deletes the stored row for the home app, derives new sizes from the display,
		// broadcasts SET_SCROLL, asks for a reboot and closes the activity. Cancel keeps
		// everything as it is.
		if (WallpaperUtil.origWPWidth == WallpaperUtil.displayWPWidth && !activity.isFinishing())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
			builder.setTitle(thisActivity.getResources().getString(R.string.Fix));
			builder.setIcon(R.drawable.warning);
			builder.setMessage("(" + thisActivity.getResources().getString(R.string.Reset) + ")?")
					.setCancelable(false)
					.setPositiveButton(thisActivity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{

							ResolveInfo res = WallpaperUtil.getHomeApp(activity);

							if (res != null)
							{
								// connect to db
								HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
								if (datasource != null)
								{
									try
									{
										datasource.open();
										datasource.delete(res.activityInfo.packageName);
										datasource.close();
									} catch (SQLiteException ex)
									{
										Log.e(DEBUG_TAG, "btnCancel.setOnClickListener : SQLiteException", ex);
									}
								}
							}
							
							// setup new numbers
							if (WallpaperUtil.displayWPWidth > WallpaperUtil.displayWPHeight)
							{
								// Landscape 1920 x 1080 gives 1920 high and 2160 wide, and
								// portrait 1080 x 1920 gives the same 1920 x 2160 through the else
								// branch.
								WallpaperUtil.origWPHeight = WallpaperUtil.displayWPWidth;
								WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPHeight*2);
							}
							else
							{
								WallpaperUtil.origWPHeight = WallpaperUtil.displayWPHeight;
								WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPWidth*2);
							}
							
							activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
							Toast.makeText(activity, activity.getResources().getString(R.string.RebootDevice), Toast.LENGTH_LONG).show();
							activity.finish();

						}
					})
					.setNegativeButton(thisActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
			
		}
	}
	
	/**
	 * Replaces both wallpaper sizes when either one is below 1, deriving them from the display:
	 * the longer side becomes the height and twice the shorter side the width. Example: 720 x 1280
	 * portrait gives 1280 high and 1440 wide. androidWPWidth follows the new width, while
	 * androidWPHeight keeps whatever the caller set.
	 */
	public static void checkForHAError()
	{
		Log.s(DEBUG_TAG, "----- Check for Wallpaper dimension errors -----");
		// make sure we have something setup so we don't crash
		if (WallpaperUtil.origWPHeight < 1 || WallpaperUtil.origWPWidth < 1)
		{
			Log.s(DEBUG_TAG, "Original WP Heigth [" + WallpaperUtil.origWPHeight + "] < 1");
			// fall back to values derived from the display size
			if(WallpaperUtil.displayWPHeight >= WallpaperUtil.displayWPWidth)
			{
				Log.s(DEBUG_TAG, "Display Height [" + WallpaperUtil.displayWPHeight 
						+ "] >= Display Width = [" + WallpaperUtil.displayWPWidth + "]");
				WallpaperUtil.origWPHeight = WallpaperUtil.displayWPHeight;
				WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPWidth*2);
			}
			else
			{
				WallpaperUtil.origWPHeight = WallpaperUtil.displayWPWidth;
				WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPHeight*2);
			}
			WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
		}
	}
	
	/**
	 * Builds a dialog listing the home-app, platform and display sizes, with red marking a width
	 * equal to the display width or below 1. OK applies the typed sizes and stores them as the
	 * home app's row, and Cancel restores the stored row. The third button deletes the row,
	 * derives display-based sizes, broadcasts SET_SCROLL and closes the activity. Enter in either
	 * field applies its value at once.
	 */
	private static void showFixDisplayIssueDialog(final Activity activity)
	{		
		
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.displaysettings_dialog);
		dialog.setTitle(activity.getResources().getString(R.string.Fix));
		
		Log.s(DEBUG_TAG, "------------------ Fix Display Info --------------------------------");
		Log.s(DEBUG_TAG, "----- HA-WW : " + WallpaperUtil.origWPWidth + " x HA-WH : " + WallpaperUtil.origWPHeight);
		Log.s(DEBUG_TAG, "----- AD-WW : " + WallpaperUtil.androidWPWidth + " x AD-WH : " + WallpaperUtil.androidWPHeight);
		Log.s(DEBUG_TAG, "----- DS-WW : " + WallpaperUtil.displayWPWidth + " x DS-WH : " + WallpaperUtil.displayWPHeight);
		
		// Stores whether this dialog should be shown again
		CheckBox neverAgainCheckBoxScroll = (CheckBox) dialog.findViewById(R.id.neverAgainCheckBoxScroll);
		
		// The preference mirrors the checkbox: checked stores true, unchecked stores false.
		neverAgainCheckBoxScroll.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v)
			{
				if (((CheckBox) v).isChecked())
				{
					SharedPreferences.Editor editor = StaticConfig.preferences.edit();
					editor.putBoolean("showfixdisplayissuedialog", true);
					editor.commit();
				} else 
				{
					SharedPreferences.Editor editor = StaticConfig.preferences.edit();
					editor.putBoolean("showfixdisplayissuedialog", false);
					editor.commit();
				}
			}
		});

		// The home-app width is red when it equals the display width or is below 1, the same test
		// that colors the third button.
		TextView widthHomeApp = (TextView) dialog.findViewById(R.id.widthHomeApp);
		widthHomeApp.setText(String.valueOf(WallpaperUtil.origWPWidth));
		if (WallpaperUtil.origWPWidth == WallpaperUtil.displayWPWidth || WallpaperUtil.origWPWidth < 1)
		{
			Toast.makeText(activity, "Try hints", Toast.LENGTH_LONG).show();
			widthHomeApp.setTextColor(Color.RED);
		} else
		{
			widthHomeApp.setTextColor(Color.BLACK);
		}
		TextView heightHomeApp = (TextView) dialog.findViewById(R.id.heightHomeApp);
		heightHomeApp.setText(String.valueOf(WallpaperUtil.origWPHeight));
		TextView widthAndroid = (TextView) dialog.findViewById(R.id.widthAndroid);
		widthAndroid.setText(String.valueOf(WallpaperUtil.androidWPWidth));
		// The platform width is red when it equals the display width.
		if (WallpaperUtil.androidWPWidth == WallpaperUtil.displayWPWidth)
		{
			widthAndroid.setTextColor(Color.RED);
		} else
		{
			widthAndroid.setTextColor(Color.BLACK);
		}
		TextView heightAndroid = (TextView) dialog.findViewById(R.id.heightAndroid);
		heightAndroid.setText(String.valueOf(WallpaperUtil.androidWPHeight));
		TextView widthDisplay = (TextView) dialog.findViewById(R.id.widthDisplay);
		widthDisplay.setText(String.valueOf(WallpaperUtil.displayWPWidth));
		if (WallpaperUtil.origWPWidth == WallpaperUtil.displayWPWidth)
		{
			widthDisplay.setTextColor(Color.RED);
		} else
		{
			widthDisplay.setTextColor(Color.BLACK);
		}
		TextView heightDisplay = (TextView) dialog.findViewById(R.id.heightDisplay);
		heightDisplay.setText(String.valueOf(WallpaperUtil.displayWPHeight));

		Button okButton = (Button) dialog.findViewById(R.id.btnOK);
		okButton.setTextColor(Color.BLACK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// Each field is parsed on its own. An empty or non-numeric entry throws
				// NumberFormatException and leaves that size unchanged, so typing only 2160 in the
				// width field keeps the current height.
				String newWidth = editManualScaleWidth.getText().toString();
				try
				{
					WallpaperUtil.origWPWidth = Integer.parseInt(newWidth);
				} catch (NumberFormatException nfe)
				{
				}

				String newHeight = editManualScaleHeight.getText().toString();
				try
				{
					WallpaperUtil.origWPHeight = Integer.parseInt(newHeight);
				} catch (NumberFormatException nfe)
				{
				}

				ResolveInfo res = WallpaperUtil.getHomeApp(activity);
				
				if (res != null)
				{
					// connect to db
					HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
					if (datasource != null)
					{
						// insert new info into db (adding to what we already have if found)
						try
						{
							datasource.open();
							
							// A fresh record for the current home app replaces any stored row, with
							// whatever width and height are in effect after parsing.
							HomeAppWallpaperInfoRecord newHomeAppWallpaperInfoRecord = new HomeAppWallpaperInfoRecord();
							newHomeAppWallpaperInfoRecord.setPackageName(res.activityInfo.packageName);
							newHomeAppWallpaperInfoRecord.setWidth(WallpaperUtil.origWPWidth);
							newHomeAppWallpaperInfoRecord.setHeight(WallpaperUtil.origWPHeight);
							datasource.delete(res.activityInfo.packageName);
							// insert row
							datasource.insert(newHomeAppWallpaperInfoRecord);
							datasource.close();
						} catch (SQLiteException ex)
						{
							Log.e(DEBUG_TAG, "okButton.setOnClickListener : SQLiteException", ex);
						}
					}

				}
				// androidWPWidth follows the width whether or not a home app was found.
				WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;

				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Cancel restores the stored row when it is valid. Otherwise the sizes already in
		// WallpaperUtil stay, including any applied with Enter.
		Button btnCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnCancel.setTextColor(Color.BLACK);
		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				
				ResolveInfo res = WallpaperUtil.getHomeApp(activity);
				
				if (res != null)
				{
					// connect to db
					HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
					if (datasource != null)
					{
						try
						{
							datasource.open();
							HomeAppWallpaperInfoRecord newHomeAppWallpaperInfoRecord = datasource.selectUnique(res.activityInfo.packageName);
							datasource.close();

							if (newHomeAppWallpaperInfoRecord.isValid())
							{
								WallpaperUtil.origWPHeight = newHomeAppWallpaperInfoRecord.getHeight();
								WallpaperUtil.origWPWidth = newHomeAppWallpaperInfoRecord.getWidth();
							}
						} catch (SQLiteException ex)
						{
							Log.e(DEBUG_TAG, "btnCancel.setOnClickListener : SQLiteException", ex);
						}
					}

				}
				
				WallpaperUtil.androidWPWidth = WallpaperUtil.origWPWidth;
				
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnFixDisplayIssue = (Button) dialog.findViewById(R.id.btnFixDisplayIssue);
		if (WallpaperUtil.origWPWidth == WallpaperUtil.displayWPWidth || WallpaperUtil.origWPWidth < 1)
		{
			btnFixDisplayIssue.setTextColor(Color.RED);
		} else
		{
			btnFixDisplayIssue.setTextColor(Color.BLACK);
		}
		// Deletes the stored row and derives display-based sizes as the reset prompt does. It then
		// asks for a reboot and closes the activity before dismissing the dialog.
		btnFixDisplayIssue.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				ResolveInfo res = WallpaperUtil.getHomeApp(activity);

				if (res != null)
				{
					// connect to db
					HomeAppWallpaperInfoTable datasource = new HomeAppWallpaperInfoTable(StaticConfig.cachePath);
					if (datasource != null)
					{
						// remove the stored info for this home app
						try
						{
							datasource.open();
							datasource.delete(res.activityInfo.packageName);
							datasource.close();
						} catch (SQLiteException ex)
						{
							Log.e(DEBUG_TAG, "btnCancel.setOnClickListener : SQLiteException", ex);
						}
					}

				}
				
				// setup new numbers
				if (WallpaperUtil.displayWPWidth > WallpaperUtil.displayWPHeight)
				{
					WallpaperUtil.origWPHeight = WallpaperUtil.displayWPWidth;
					WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPHeight*2);
				}
				else
				{
					WallpaperUtil.origWPHeight = WallpaperUtil.displayWPHeight;
					WallpaperUtil.origWPWidth = (WallpaperUtil.displayWPWidth*2);
				}

				activity.sendBroadcast(new Intent("com.ixvinor.wallpaperwizardriipro.action.SET_SCROLL"));
				Toast.makeText(activity, activity.getResources().getString(R.string.RebootDevice), Toast.LENGTH_LONG).show();
				activity.finish();
				
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});
		
		// The fields are assigned before dialog.show, so the OK listener reads this dialog's
		// fields.
		editManualScaleWidth = (EditText) dialog.findViewById(R.id.editManualScaleWidth2);
		// disable focus on text view
		editManualScaleWidth.clearFocus();
		// The hint shows twice the display width, for example 2160 on a 1080-wide display. It is
		// set again after Enter on an empty field.
		editManualScaleWidth.setHint(String.valueOf(WallpaperUtil.displayWPWidth*2));
		editManualScaleWidth.setHintTextColor(Color.LTGRAY);
		// Enter on key-down applies the width at once and consumes the key, and invalid text is
		// replaced by the current width. Other keys pass through.
		editManualScaleWidth.setOnKeyListener(new EditText.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (TextUtils.isEmpty(editManualScaleWidth.getText()))
						{
							editManualScaleWidth.setHint(String.valueOf(WallpaperUtil.displayWPWidth*2));
							Toast.makeText(activity, activity.getResources().getString(R.string.enterWidth), Toast.LENGTH_SHORT)
									.show();
						} else
						{
							String newWidth = editManualScaleWidth.getText().toString();
							try
							{
								WallpaperUtil.origWPWidth = Integer.parseInt(newWidth);
							} catch (NumberFormatException nfe)
							{
								editManualScaleWidth.setText(String.valueOf(WallpaperUtil.origWPWidth));
								Toast.makeText(activity, activity.getResources().getString(R.string.enterWidth), Toast.LENGTH_SHORT)
										.show();
							}
						}
						return true;
					}
				}
				return false;
			}
		});
		
		editManualScaleHeight = (EditText) dialog.findViewById(R.id.editManualScaleHeight2);
		// disable focus on text view
		editManualScaleHeight.clearFocus();
		// The height hint is the display height; Enter handling mirrors the width field.
		editManualScaleHeight.setHint(String.valueOf(WallpaperUtil.displayWPHeight));
		editManualScaleHeight.setHintTextColor(Color.LTGRAY);
		editManualScaleHeight.setOnKeyListener(new EditText.OnKeyListener()
		{
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				if (event.getAction() == KeyEvent.ACTION_DOWN)
				{
					if (keyCode == KeyEvent.KEYCODE_ENTER)
					{
						if (TextUtils.isEmpty(editManualScaleHeight.getText()))
						{
								editManualScaleHeight.setHint(String.valueOf(WallpaperUtil.displayWPHeight));
								Toast.makeText(activity, activity.getResources().getString(R.string.enterHeight), Toast.LENGTH_SHORT)
								.show();
						} else
						{
							String newHeight = editManualScaleHeight.getText().toString();
							try
							{
								WallpaperUtil.origWPHeight = Integer.parseInt(newHeight);
							} catch (NumberFormatException nfe)
							{
								editManualScaleHeight.setText(String.valueOf(WallpaperUtil.origWPHeight));
								Toast.makeText(activity, activity.getResources().getString(R.string.enterHeight), Toast.LENGTH_SHORT)
										.show();
							}
						}
						return true;
					}
				}
				return false;
			}
		});

		dialog.show();	
	}
	
	/**
	 * Solid color opens a color picker on MainView.rl, passing true where the background picker
	 * passes false. Every other mode sends the current image to SETWALLPAPER with all dimensions,
	 * the history settings, the mode and WallpaperUtil.noScroll, which SetWallpaperActionMode sets
	 * just before the call. The result goes to the given activity as REQUEST_SETWALLPAPER.
	 */
	public static void startActivitySetWallpaperIntent(final int setWallpaperType, final Activity activity)
	{
		// Set Wallpaper
		// Solid Color
		if (setWallpaperType == SOLID_COLOR)
		{
			if (!activity.isFinishing())
			{
				ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, Color.BLACK, MainView.rl, true, false);
				colorPickerDialog.setAlphaSliderVisible(true); // optional
				colorPickerDialog.show();
			}
		} else
		{
			try
			{
				if (MainView.getCurrentImage() != null)
				{
					Intent setWallpaperIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER");
					
					setWallpaperIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
					setWallpaperIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
					setWallpaperIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
					setWallpaperIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
					setWallpaperIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
					setWallpaperIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
					setWallpaperIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
					setWallpaperIntent.putExtra("ivHeight", MainView.iv.getHeight());
					setWallpaperIntent.putExtra("bgColor", StaticConfig.backGroundColor);
					setWallpaperIntent.putExtra("imageSize", StaticConfig.imageSize);
					setWallpaperIntent.putExtra("highDef", StaticConfig.highDef);
					setWallpaperIntent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
					setWallpaperIntent.putExtra("wallpaperHistoryCount", StaticConfig.wallpaperHistoryCount);
					setWallpaperIntent.putExtra("setWallpaperType", setWallpaperType);
					setWallpaperIntent.putExtra("cachePath", StaticConfig.cachePath);
					setWallpaperIntent.putExtra("NoScroll", WallpaperUtil.noScroll);
					setWallpaperIntent.putExtra("debug", Log.debug);
					
					activity.startActivityForResult(setWallpaperIntent, StaticConfig.REQUEST_SETWALLPAPER);
				} else
				{
					Toast.makeText(thisActivity, thisActivity.getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT)
							.show();
				}
			} catch (IndexOutOfBoundsException ex)
			{
				Log.e(DEBUG_TAG, "startActivitySetWallpaperIntent : IndexOutOfBoundsException", ex);
			}
		}
	}
	
	/**
	 * Dialog form of the Options submenu: each of its seven buttons does what the matching menu
	 * case does, then dismisses the dialog. Intents are started from the given activity, and an
	 * IllegalArgumentException from dismiss is logged.
	 */
	public Dialog createOptionsDialog(final Activity activity)
	{
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.options_dialog);
		dialog.setTitle(activity.getResources().getString(R.string.Options));

		Button btnProcessImage = (Button) dialog.findViewById(R.id.btnProcessImage);
		btnProcessImage.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				try
				{
					if (MainView.imagesAvailable())
					{
						if (MainView.getCurrentImage() != null)
						{
							Intent processImageIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.PROCESSIMAGE");

							processImageIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
							processImageIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
							processImageIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
							processImageIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
							processImageIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
							processImageIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
							processImageIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
							processImageIntent.putExtra("ivHeight", MainView.iv.getHeight());
							processImageIntent.putExtra("bgColor", StaticConfig.backGroundColor);
							processImageIntent.putExtra("imageSize", StaticConfig.imageSize);
							processImageIntent.putExtra("highDef", StaticConfig.highDef);
							processImageIntent.putExtra("processType", "process");
							processImageIntent.putExtra("cachePath", StaticConfig.cachePath);
							processImageIntent.putExtra("debug", Log.debug);
							
							activity.startActivityForResult(processImageIntent, StaticConfig.REQUEST_PROCESSIMAGE);
						} else
						{
							Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
						}
					} else
					{
						if (!MainView.mediaMounted())
							Toast.makeText(activity, activity.getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
						else
							Toast.makeText(activity, activity.getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} catch (IndexOutOfBoundsException ex)
				{
					MainView.currentImageIndex = 0;
					Log.e(DEBUG_TAG, "IndexOutOfBoundsException", ex);
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnBackgroundColor = (Button) dialog.findViewById(R.id.btnBackgroundColor);
		btnBackgroundColor.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!activity.isFinishing())
				{
					int color = StaticConfig.preferences.getInt("listBackgroundColor", Color.BLACK);
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog(activity, color, MainView.rl, false,
							false);
					colorPickerDialog.setAlphaSliderVisible(true); // optional
					colorPickerDialog.show();
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnSaveCurrentWallpaper = (Button) dialog.findViewById(R.id.btnSaveCurrentWallpaper);
		btnSaveCurrentWallpaper.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				Bitmap saveBitmap = ImageUtil.getCurrentWallpaper(activity);
				if (saveBitmap != null)
				{
					if (!activity.isFinishing())
					{
						ActivityResizeImage.saveFilename(activity, saveBitmap).show();
					}

				} else
				{
					Toast.makeText(activity, activity.getResources().getString(R.string.failedToGetCurrentWallpaper),
							Toast.LENGTH_SHORT).show();
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnSave = (Button) dialog.findViewById(R.id.btnSave);
		btnSave.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (MainView.imagesAvailable())
				{
					if (MainView.getCurrentImage() != null)
					{
						Intent saveIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.RESIZEIMAGE");
	
						saveIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
						saveIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
						saveIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
						saveIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
						saveIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
						saveIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
						saveIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
						saveIntent.putExtra("ivHeight", MainView.iv.getHeight());
						saveIntent.putExtra("bgColor", StaticConfig.backGroundColor);
						saveIntent.putExtra("imageSize", StaticConfig.imageSize);
						saveIntent.putExtra("cachePath", StaticConfig.cachePath);
						saveIntent.putExtra("highDef", StaticConfig.highDef);
						saveIntent.putExtra("processType", "saveImage");
						saveIntent.putExtra("debug", Log.debug);
						
						activity.startActivityForResult(saveIntent, StaticConfig.REQUEST_PROCESSIMAGE);
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(activity, activity.getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(activity, activity.getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnShare = (Button) dialog.findViewById(R.id.btnShare);
		btnShare.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (MainView.imagesAvailable())
				{
					if (MainView.getCurrentImage() != null)
					{
						Intent shareIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.RESIZEIMAGE");

						shareIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
						shareIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
						shareIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
						shareIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
						shareIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
						shareIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
						shareIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
						shareIntent.putExtra("ivHeight", MainView.iv.getHeight());
						shareIntent.putExtra("bgColor", StaticConfig.backGroundColor);
						shareIntent.putExtra("imageSize", StaticConfig.imageSize);
						shareIntent.putExtra("cachePath", StaticConfig.cachePath);
						shareIntent.putExtra("highDef", StaticConfig.highDef);
						shareIntent.putExtra("processType", "saveImage");
						shareIntent.putExtra("debug", Log.debug);
						
						activity.startActivityForResult(shareIntent, StaticConfig.REQUEST_PROCESSIMAGE);
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(activity, activity.getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(activity, activity.getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnImageInfo = (Button) dialog.findViewById(R.id.btnImageInfo);
		btnImageInfo.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (MainView.imagesAvailable())
				{
					try
					{
						if (MainView.currentImageIndex <= MainView.lastImageIndex)
						{
							if (!activity.isFinishing())
							{
								DialogImageAction imageActionDialog = new DialogImageAction(activity,
										littleImageGalleryAdapter);
								imageActionDialog.createImageActionDialog(MainView.currentImageIndex, MainView.currentImages,
										false).show();
							}
						} else
						{
							Toast.makeText(activity, activity.getResources().getString(R.string.imageDeleted),
									Toast.LENGTH_SHORT).show();
						}
					} catch (IndexOutOfBoundsException ex)
					{
						Toast.makeText(activity, activity.getResources().getString(R.string.InternalErrorSorry),
								Toast.LENGTH_SHORT).show();
						Log.e(DEBUG_TAG, "btnImageInfo.setOnClickListener : IndexOutOfBoundsException", ex);
					}
				} else
				{
					if (!MainView.mediaMounted())
						Toast.makeText(activity, activity.getResources().getString(R.string.NoMedia), Toast.LENGTH_SHORT).show();
					else
						Toast.makeText(activity, activity.getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		Button btnWallpaperHistory = (Button) dialog.findViewById(R.id.btnWallpaperHistory);
		btnWallpaperHistory.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (StaticConfig.doWallpaperHist)
				{
					Intent historyIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.HISTORY");
					historyIntent.putExtra("cachePath", StaticConfig.cachePath);
					historyIntent.putExtra("debug", Log.debug);
					activity.startActivity(historyIntent);

				} else
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getResources().getString(R.string.WallpaperHistory));
					builder.setIcon(R.drawable.checkmark);
					builder.setMessage(activity.getResources().getString(R.string.WallpaperHistoryText) + "?")
							.setCancelable(false)
							.setPositiveButton(activity.getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									SharedPreferences.Editor editor = StaticConfig.preferences.edit();
									editor.putBoolean("wallpaperHistory", true);
									editor.commit();

									StaticConfig.doWallpaperHist = true;
								}
							}).setNegativeButton(activity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener()
							{
								public void onClick(DialogInterface dialog, int id)
								{
									dialog.cancel();
								}
							});

					if (!activity.isFinishing())
					{
						AlertDialog alert = builder.create();
						alert.show();
					}
				}
				try
				{
					dialog.dismiss();
				} catch (IllegalArgumentException ex)
				{
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		return dialog;
	}
	
	/**
	 * Four-item list opened by a long click on the image. The tapped row is matched by comparing
	 * its text with the resource strings, so if two of those strings were equal the earlier branch
	 * would always win. Set opens DialogSetWallpaper, Options opens createOptionsDialog,
	 * Preferences waits for dirUpdated, and Gallery opens the current image's directory.
	 */
	private AlertDialog createImageOptionsDialog(final Activity activity)
	{

		final CharSequence[] items =
		{ activity.getResources().getString(R.string.set), activity.getResources().getString(R.string.Options),
				activity.getResources().getString(R.string.Preferences), activity.getResources().getString(R.string.Gallery) };
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (MainView.getCurrentImage() != null)
		{
			builder.setTitle(MainView.getCurrentImage().getFilename());
			// The title and icon come from the current image; when there is none, the dialog still
			// opens untitled after a toast.
			builder.setIcon(MainView.getCurrentImage().getDrawable(activity, Image.CACHE_MEDIASTORE));
		} else
		{
			Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
		}
		builder.setItems(items, new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int item)
			{
				if (items[item].equals(activity.getResources().getString(R.string.set)))
				{
					if (MainView.getCurrentImage() != null)
					{
						if (!activity.isFinishing())
						{
							DialogSetWallpaper dialogSetWallpaper = new DialogSetWallpaper(thisActivity);
							dialogSetWallpaper.show();
						}
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				}

				else if (items[item].equals(activity.getResources().getString(R.string.Options)))
				{
					if (MainView.getCurrentImage() != null)
					{
						if (!activity.isFinishing())
						{
							Dialog optionsDialog = createOptionsDialog(activity);
							optionsDialog.show();
						}
					} else
					{
						Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT).show();
					}
				} else if (items[item].equals(activity.getResources().getString(R.string.Preferences)))
				{
					if (ActivityImageViewer.dirUpdated)
					{
						Intent preferencesIntent = new Intent();
						preferencesIntent.setAction("com.ixvinor.wallpaperwizardriipro.action.PREFERENCES");
						activity.startActivity(preferencesIntent);
					} else
					{
						Toast.makeText(activity, activity.getResources().getString(R.string.ImageUpdating), Toast.LENGTH_SHORT).show();
					}
				} else if (items[item].equals(activity.getResources().getString(R.string.Gallery)))
				{
					try
					{
						// ActivityGallery reads its directory and list from these static fields,
						// and the intent carries only the position. When the directory has no list
						// in the map, nothing is started.
						ActivityGallery.dirHashKey = MainView.getCurrentImage().getDir();
						ActivityGallery.imageList = MainView.dirToPictureImages.get(ActivityGallery.dirHashKey);
						int newPositon = MainView.findImagePosition(ActivityGallery.dirHashKey,
								MainView.getCurrentImage().getFilename());

						if (ActivityGallery.imageList != null)
						{
							Intent galleryActivityIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.GALLERY");

							galleryActivityIntent.putExtra("position", newPositon);

							activity.startActivityForResult(galleryActivityIntent, StaticConfig.REQUEST_GALLERYVIEW);
						}
					} catch (NullPointerException ex)
					{
						Log.e(DEBUG_TAG, "NullPointerException : Go to Gallery", ex);
					} catch (IndexOutOfBoundsException ex)
					{
						Log.e(DEBUG_TAG, "IndexOutOfBoundsException : Go to Gallery", ex);
					}
				}
			}
		});
		return builder.create();
	}
	
	/**
	 * Background scan started by onCreate that builds MainView's directory map while dirUpdated is
	 * false. An IOException is logged, and dirUpdated still becomes true afterwards.
	 */
	private class getDirUriTask extends AsyncTask<Context, Integer, String>
	{
		@Override
		protected String doInBackground(Context... context)
		{
			dirUpdated = false;

			try
			{			
				// With defaultSet, onCreate filled only the default directory's list, so
				// allPictures is loaded here first.
				if (defaultSet)
				{
					MainView.allPictures = MainView.getImageList(thisActivity);
				}
				
				MainView.makeDirToPictureImages(thisActivity);
				// Cleared only once the map holds the default directory, so an onStart in between
				// keeps the list onCreate loaded instead of showing all pictures.
				defaultSet = false;
			} catch (IOException ex)
			{
				Log.e(DEBUG_TAG, "getDirUriTask : doInBackground : IOException", ex);
			}

			dirUpdated = true;
			
			return null;
		}

		@Override
		protected void onPostExecute(String string)
		{
			// onPostExecute runs on the UI thread, so the image view may be updated here. With no
			// images the no-file picture that onStart showed stays.
			if (MainView.imagesAvailable())
				MainView.setImageInImageView(thisActivity);
		}
	}

	/**
	 * Contextual bar offering no-scroll (id 1) or scroll (id 2) for the chosen mode. Scroll always
	 * proceeds. No-scroll needs a resolvable home app that WallpaperUtil accepts, or the
	 * homeappcompatibilitydialog preference; otherwise DialogCheckHomeApp is shown, and with no
	 * home app nothing happens. The bar closes after any item.
	 */
	private final class SetWallpaperActionMode implements ActionMode.Callback {

        private final int setWallpaperType;
        
        public SetWallpaperActionMode(int setWallpaperType)
        {
        	super();
        	this.setWallpaperType = setWallpaperType;
        	
        	// Only the EXACT mode spins the zoom seek bar.
        	if (this.setWallpaperType == EXACT)
        		ObjectAnimator.ofFloat(zoomSeekBar, "rotationY", 0, 180, 0).setDuration(2000).start();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	menu.add(0, 1, 1, R.string.noScroll).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	menu.add(0, 2, 2, R.string.Scroll).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returns false because the menu built in onCreateActionMode never changes.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            if (item.getItemId() == 1) {
            	ResolveInfo res = WallpaperUtil.getHomeApp(thisActivity);

    			if (res != null)
    			{
    				// If home app is compatible or the compatibility flag is set
    				if (WallpaperUtil.isCompatable(res) || StaticConfig.preferences.getBoolean("homeappcompatibilitydialog", false))
    				{
    					WallpaperUtil.noScroll = true;
		    			startActivitySetWallpaperIntent(setWallpaperType, thisActivity);
    				}
    				// If is not compatible and not flagged
    				else
    				{
    					if (!thisActivity.isFinishing())
        				{
	    					DialogCheckHomeApp dialogCheckHomeApp = new DialogCheckHomeApp(thisActivity, null, null);
	    					dialogCheckHomeApp.show();
        				}
    				}
            	}
            }
            else if (item.getItemId() == 2) {
            	WallpaperUtil.noScroll = false;
    			startActivitySetWallpaperIntent(setWallpaperType, thisActivity);
            }

            mode.finish();

            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
        	
        }    
    }
        
	/**
	 * Contextual bar for the lock screen offering seven modes, without the landscape variants. A
	 * choice sends the current image to SETWALLPAPER with Lockscreen true, history off and
	 * NoScroll false, while solid color opens a color picker with both flags true instead. Unknown
	 * ids return false and do nothing, but the bar closes in every case.
	 */
	private final class SetLockscreenActionMode implements ActionMode.Callback {

        public SetLockscreenActionMode()
        {
        	super();
        	
    		ObjectAnimator.ofFloat(zoomSeekBar, "rotationY", 0, 180, 0).setDuration(2000).start();
        }

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        	menu.add(0, CROP_EXACT, CROP_EXACT, R.string.CropExact).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        	menu.add(0, CROP_PORTRAIT, CROP_PORTRAIT, R.string.CropPortrait).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, CROP_SCALE, CROP_SCALE, R.string.CropScale).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, EXACT, EXACT, R.string.Exact).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, SCALE, SCALE, R.string.Scale).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, STRETCH_PORTRAIT, STRETCH_PORTRAIT, R.string.StretchPortrait).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            menu.add(0, SOLID_COLOR, SOLID_COLOR, R.string.SolidColor).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean return_value = false;
            
            boolean setLockscreen = false;
            int setLockscreenType = 0;
            
            switch (item.getItemId()) {

	    		case CROP_EXACT:
	    			setLockscreenType = CROP_EXACT;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;

	    		case CROP_PORTRAIT:
	    			setLockscreenType = CROP_PORTRAIT;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;

	    		case CROP_SCALE:
	    			setLockscreenType = CROP_SCALE;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;
	    			
	    		case EXACT:	    			
	    			setLockscreenType = EXACT;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;

	    		case SCALE:
	    			setLockscreenType = SCALE;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;

	    		case STRETCH_PORTRAIT:
	    			setLockscreenType = STRETCH_PORTRAIT;
	    			setLockscreen = true;
	    			return_value = true;
	    			break;
	    			
	    		case SOLID_COLOR:
	    			setLockscreenType = SOLID_COLOR;
	    			return_value = true;
	    			
					if (!thisActivity.isFinishing())
					{
						ColorPickerDialog colorPickerDialog = new ColorPickerDialog(thisActivity, Color.BLACK, MainView.rl,
								true, true);
						colorPickerDialog.setAlphaSliderVisible(true);
						colorPickerDialog.show();
					}
					break;
	    			
	    		default: 
	    			break;
            }
        	
        	// Lock-screen requests also use REQUEST_SETWALLPAPER, so an OK result applies the
        	// stored scroll mode and closes the viewer as well.
        	if (setLockscreen)
        	{
		        if (MainView.getCurrentImage() != null)
				{
					Intent setWallpaperIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER");
		
					setWallpaperIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
					setWallpaperIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
					setWallpaperIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
					setWallpaperIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
					setWallpaperIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
					setWallpaperIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
					setWallpaperIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
					setWallpaperIntent.putExtra("ivHeight", MainView.iv.getHeight());
					setWallpaperIntent.putExtra("bgColor", StaticConfig.backGroundColor);
					setWallpaperIntent.putExtra("imageSize", StaticConfig.imageSize);
					setWallpaperIntent.putExtra("highDef", StaticConfig.highDef);
					setWallpaperIntent.putExtra("wallpaperHistory", false);
					setWallpaperIntent.putExtra("Lockscreen", true);
					setWallpaperIntent.putExtra("cachePath", StaticConfig.cachePath);
					setWallpaperIntent.putExtra("NoScroll", false);
					setWallpaperIntent.putExtra("setWallpaperType", setLockscreenType);
					setWallpaperIntent.putExtra("debug", Log.debug);
		
					startActivityForResult(setWallpaperIntent, StaticConfig.REQUEST_SETWALLPAPER);
				} else
				{
					Toast.makeText(thisActivity, getResources().getString(R.string.NoImages), Toast.LENGTH_SHORT)
							.show();
				}
        	}

        	mode.finish();

            return return_value;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
        	
        }    
    }
}
