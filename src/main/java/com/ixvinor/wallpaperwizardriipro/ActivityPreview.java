/*
 * Previews an image as a wallpaper and lets the user try fit modes, crops, processing and a
 * background colour on it. It then hands the image to a separate set-wallpaper action and reports
 * back whether a wallpaper was set. onCreate copies the launching intent's URI and size extras
 * into static fields of WallpaperUtil and StaticConfig, sizes the preview from them and wires the
 * buttons. Every action works on imageProcessedUri, which process and crop results replace and
 * RESET restores. Choices live in shared statics such as WallpaperUtil.noScroll and wallpaperType
 * until DONE packs them into an intent, and a successful set makes finish return RESULT_OK.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixvinor.colorpicker.ColorPickerDialog;
import com.ixvinor.dialog.DialogCheckHomeApp;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.task.TaskSetPreviewWallpaper;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

import java.io.FileNotFoundException;

public class ActivityPreview extends SherlockActivity {
	
	private static final String DEBUG_TAG = ActivityPreview.class.getSimpleName();
	/**
	 * This instance's own reference, set in onCreate. The listeners and dialogs use it as their
	 * context.
	 */
	private Activity thisActivity = null;
	
	private RelativeLayout previewRelativeLayout = null;
	private ImageView previewImageView = null;
	private TextView previewTextView = null;
	private SeekBar previewSeekBar = null;
	private LinearLayout wallpaperTypeLinearLayout = null;
	private LinearLayout seekBarLinearLayout = null;
	private Button previewProcessButton = null;
	private CheckBox checkBoxNoScroll = null;
	private CheckBox checkBoxScroll = null;
	/**
	 * Data URI of the launching intent. It is never changed after onCreate, and RESET copies it
	 * back into imageProcessedUri.
	 */
	private Uri originalImageUri = null;
	/**
	 * The image that every button, task and outgoing intent works on. It starts equal to
	 * originalImageUri and is replaced by the imageUri extra of a successful process or crop
	 * result in onActivityResult.
	 */
	private Uri imageProcessedUri = null;
	
	/**
	 * OPTIONS MENU IDs
	 */
	public static final int DONE = 3;      // options menu
	public static final int CANCEL = 4;
	public static final int RESET = 5;

	/**
	 * STATIC VALUES
	 */
	
	public static boolean wallpaperSet = false;
	
	/**
	 * Order matters here: the theme is set before super.onCreate and setContentView so that
	 * inflated views pick it up. The extras are copied into statics before findScalePortriat or
	 * findScaleLandscape read them.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		
		setTheme(R.style.Theme_Sherlock);
		super.onCreate(icicle);
		// Clicks on the up arrow arrive in onOptionsItemSelected as android.R.id.home and finish
		// the activity the same way CANCEL does.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		thisActivity = ActivityPreview.this;

		AppLocale.getInstance(thisActivity).setDefaultLocale();
		Preferences.getPrefs(ActivityPreview.this);
		// -1 : no orientation set
		if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
			thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
		}
		setContentView(R.layout.activity_preview_portrait);

		if (StaticConfig.fullScreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		previewTextView = (TextView)findViewById(R.id.previewTextView);
		wallpaperTypeLinearLayout = (LinearLayout)findViewById(R.id.wallpaperTypeLinearLayout);
		seekBarLinearLayout = (LinearLayout)findViewById(R.id.seekBarLinearLayout);
		previewRelativeLayout = (RelativeLayout)findViewById(R.id.previewRelativeLayout);
		previewSeekBar = (SeekBar)findViewById(R.id.previewSeekBar);
		previewProcessButton = (Button)findViewById(R.id.previewProcessButton);
		previewImageView = (ImageView)findViewById(R.id.previewImageView);
		checkBoxNoScroll = (CheckBox)findViewById(R.id.checkBoxNoScroll);
		checkBoxScroll = (CheckBox)findViewById(R.id.checkBoxScroll);

		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		// The views are looked up for every intent, since the buttons below use them. Sizing and
		// checkbox setup run only when the launching intent carries extras.
		if (extras != null) {
			// The image comes from the intent data, not from the extras, and both URIs start out
			// pointing at it.
			originalImageUri = intent.getData();
			imageProcessedUri = originalImageUri;
			// Bundle returns 0, false or null for a missing key, so a caller that omits a size
			// leaves a 0 here, and the scale methods below divide by these values.
			WallpaperUtil.origWPWidth = extras.getInt("origWPWidth");
			WallpaperUtil.origWPHeight = extras.getInt("origWPHeight");
			WallpaperUtil.displayWPWidth = extras.getInt("displayWPWidth");
			WallpaperUtil.displayWPHeight = extras.getInt("displayWPHeight");
			WallpaperUtil.androidWPWidth = extras.getInt("androidWPWidth");
			WallpaperUtil.androidWPHeight = extras.getInt("androidWPHeight");
			StaticConfig.ivHeight = extras.getInt("ivHeight");
			StaticConfig.backGroundColor = extras.getInt("bgColor");
			StaticConfig.imageSize = extras.getInt("imageSize");
			StaticConfig.highDef = extras.getBoolean("highDef");
			StaticConfig.cachePath = extras.getString("cachePath");
			Log.debug = extras.getBoolean("debug");
			
			// In landscape the options panel sits right of the preview and under the process
			// button, and the preview takes the full display height with a width from
			// findScaleLandscape. In portrait the panel sits between the preview and the seek bar,
			// and the preview takes the full display width with a scaled height.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.RIGHT_OF, previewRelativeLayout.getId());
				params.addRule(RelativeLayout.BELOW, previewProcessButton.getId());
				wallpaperTypeLinearLayout.setLayoutParams(params);
				previewRelativeLayout.getLayoutParams().height = WallpaperUtil.displayWPHeight;
				previewRelativeLayout.getLayoutParams().width = findScaleLandscape();
			}
			else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);				params.addRule(RelativeLayout.BELOW, previewRelativeLayout.getId());
				params.addRule(RelativeLayout.ABOVE, seekBarLinearLayout.getId());
				wallpaperTypeLinearLayout.setLayoutParams(params);
				previewRelativeLayout.getLayoutParams().height = findScalePortriat();
				previewRelativeLayout.getLayoutParams().width = WallpaperUtil.displayWPWidth;
			}
			
			Image imageToPreview = new Image();
			imageToPreview.setImageUri(originalImageUri);
			Bitmap previewBitmap = null;
			try {
				// A FileNotFoundException is logged and leaves previewBitmap null. A missing file
				// therefore shows the badfile drawable, just as a null decode does.
				previewBitmap = imageToPreview.decode(1280, Bitmap.Config.RGB_565);
			}
			catch (FileNotFoundException e) {
				Log.e(DEBUG_TAG, "onCreate : FileNotFoundException : Image to Preview",e);
			}
			if (previewBitmap != null) {
				previewImageView.setImageBitmap(previewBitmap);
			}
			else {
				previewImageView.setImageResource(R.drawable.badfile);				
			}

			// Acts only when the click leaves the box checked. If a home app resolves,
			// WallpaperUtil.isCompatable rejects it and the "homeappcompatibilitydialog"
			// preference is false, the choice is left to DialogCheckHomeApp, which gets both
			// boxes. Otherwise, including when no home app resolves, no-scroll is applied at once.
			// Making the checked box unclickable keeps the pair acting like radio buttons, because
			// the checked one can't be clicked off.
			checkBoxNoScroll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {
						ResolveInfo res = WallpaperUtil.getHomeApp(thisActivity);
						if (res != null) {
							if (!WallpaperUtil.isCompatable(res) && !StaticConfig.preferences.getBoolean("homeappcompatibilitydialog", false)) {
								if(!thisActivity.isFinishing()) {
									DialogCheckHomeApp dialogCheckHomeApp = new DialogCheckHomeApp(thisActivity, checkBoxNoScroll, checkBoxScroll);
									dialogCheckHomeApp.show();
								}
							}
							else {
								checkBoxScroll.setChecked(false);
								checkBoxNoScroll.setClickable(false);
								checkBoxScroll.setClickable(true);
								WallpaperUtil.noScroll = true;
							}
						}
						else {
							checkBoxScroll.setChecked(false);
							checkBoxNoScroll.setClickable(false);
							checkBoxScroll.setClickable(true);
							WallpaperUtil.noScroll = true;
						}
					}
				}
			});

			// Mirrors the no-scroll listener but has no home-app check, so choosing scroll always
			// applies directly.
			checkBoxScroll.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CheckBox cb = (CheckBox) v;
					if (cb.isChecked()) {
						checkBoxNoScroll.setChecked(false);
						checkBoxNoScroll.setClickable(true);
						checkBoxScroll.setClickable(false);
						WallpaperUtil.noScroll = false;
					}
				}
			});

			// Any default other than the localized Scroll or Reset strings selects no-scroll.
			// setChecked does not fire the OnClickListeners, so the home-app check is not run for
			// this initial choice.
			if (StaticConfig.defaultSetWallpaperOption.equals(thisActivity.getResources().getString(R.string.Scroll)) || StaticConfig.defaultSetWallpaperOption.equals(thisActivity.getResources().getString(R.string.Reset))) {
				checkBoxScroll.setChecked(true);
				checkBoxScroll.setClickable(false);
				WallpaperUtil.noScroll = false;
			}
			else {
				checkBoxNoScroll.setChecked(true);
				checkBoxNoScroll.setClickable(false);
				WallpaperUtil.noScroll = true;
			}
			
			// Caps the image view at a percentage of the display size given by the progress. For a
			// 480×800 display at progress 50, maxHeight is 800 × 0.5 = 400 and maxWidth is 480 ×
			// 0.5 = 240. Dividing by 100.0 keeps the fraction, whereas integer division by 100
			// would give 0 for every progress below 100.
			previewSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					previewImageView.setAdjustViewBounds(true);
					int maxHeight = (int) (WallpaperUtil.displayWPHeight * (progress/100.0));
					int maxWidth = (int) (WallpaperUtil.displayWPWidth * (progress/100.0));
					previewImageView.setMaxHeight(maxHeight);
					previewImageView.setMaxWidth(maxWidth);
					previewImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				}

				public void onStartTrackingTouch(SeekBar seekBar) {}
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			
		}
		
		/**
		 * BUTTON SETUP
		 */
		Button previewColorPickerButton = (Button)findViewById(R.id.previewColorPickerButton);
		// Starts the picker at the saved "listBackgroundColor" preference, or black if there is
		// none, and hands it the preview container.
		previewColorPickerButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!thisActivity.isFinishing()) {
					int color = StaticConfig.preferences.getInt("listBackgroundColor", Color.BLACK);
					ColorPickerDialog colorPickerDialog = new ColorPickerDialog(thisActivity, color, previewRelativeLayout, false, false);
			        colorPickerDialog.setAlphaSliderVisible(true);
			        colorPickerDialog.show();
				}
			}
		});
		// Returning true consumes the long press, so no click follows it; the process button below
		// does the same.
		previewColorPickerButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(thisActivity, getResources().getString(R.string.Background), Toast.LENGTH_SHORT).show();
				return true;
			}
		});
				
		// Sends the current image and the size statics to the process action; the answer comes
		// back as REQUEST_PROCESSIMAGE in onActivityResult. ivHeight here is the live height of
		// the image view, while DONE sends the StaticConfig.ivHeight read at launch.
		previewProcessButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					Intent processImageIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.PROCESSIMAGE");
					processImageIntent.setDataAndType(imageProcessedUri, "image/*");
					processImageIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
					processImageIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
					processImageIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
					processImageIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
					processImageIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
					processImageIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
					processImageIntent.putExtra("ivHeight", previewImageView.getHeight());
					processImageIntent.putExtra("bgColor", StaticConfig.backGroundColor);
					processImageIntent.putExtra("imageSize", StaticConfig.imageSize);
					processImageIntent.putExtra("highDef", StaticConfig.highDef);
					processImageIntent.putExtra("processType", "process");
					processImageIntent.putExtra("cachePath", StaticConfig.cachePath);
					startActivityForResult(processImageIntent, StaticConfig.REQUEST_PROCESSIMAGE);
				}
				catch(IndexOutOfBoundsException e) {
					MainView.currentImageIndex = 0;
					Log.e(DEBUG_TAG, "IndexOutOfBoundsException", e);
				}				
			}
		});
		previewProcessButton.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Toast.makeText(thisActivity, getResources().getString(R.string.ProcessImage), Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		// Each crop button labels the preview and shows the ID_DIALOG_CALL_CROP progress dialog
		// built by onCreateDialog. It then runs its ImageUtil crop call on a new thread, off the
		// UI thread. The wallpaper type is recorded only after the crop call returns.
		// dismissDialog throws IllegalArgumentException when no dialog with that id is being
		// managed, and that exception is logged instead of ending the thread.
		Button btnCropExact = (Button)findViewById(R.id.btnCropExact);
		btnCropExact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewTextView.setText(getResources().getString(R.string.CropExact));
				previewTextView.setTextColor(Color.parseColor("#00B1FF"));
				thisActivity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
				(new Thread(new Runnable() {
					public void run() {
						ImageUtil.cropExact(thisActivity, imageProcessedUri, "return");
						WallpaperUtil.wallpaperType = WallpaperUtil.EXACT;
						try {
							ActivityPreview.this.dismissDialog(StaticConfig.ID_DIALOG_CALL_CROP);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG, "Crop Image : IllegalArgumentException", e);
						}
					}
				})).start();
			}
		});

		// Same steps as the exact crop, using cropLandscape and recording STRETCH_LANDSCAPE.
		Button btnCropLandscape = (Button)findViewById(R.id.btnCropLandscape);
		btnCropLandscape.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewTextView.setText(getResources().getString(R.string.CropLandscape));
				previewTextView.setTextColor(Color.parseColor("#00B1FF"));
				thisActivity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
				(new Thread(new Runnable() {
					public void run() {
						ImageUtil.cropLandscape(thisActivity, imageProcessedUri, "return");
						WallpaperUtil.wallpaperType = WallpaperUtil.STRETCH_LANDSCAPE;
						try {
							ActivityPreview.this.dismissDialog(StaticConfig.ID_DIALOG_CALL_CROP);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG, "Crop Image : IllegalArgumentException", e);
						}
					}
				})).start();
			}
		});		
			
		// Same steps, using cropPortrait and recording STRETCH_PORTRAIT.
		Button btnCropPortrait = (Button)findViewById(R.id.btnCropPortrait);
		btnCropPortrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewTextView.setText(getResources().getString(R.string.CropPortrait));
				previewTextView.setTextColor(Color.parseColor("#00B1FF"));
				thisActivity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
				(new Thread(new Runnable() {
					public void run() {
						ImageUtil.cropPortrait(thisActivity, imageProcessedUri, "return");
						WallpaperUtil.wallpaperType = WallpaperUtil.STRETCH_PORTRAIT;
						try {
							ActivityPreview.this.dismissDialog(StaticConfig.ID_DIALOG_CALL_CROP);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG, "Crop Image : IllegalArgumentException", e);
						}
					}
				})).start();
			}
		});	
		
		// Same steps, using cropScale and recording SCALE.
		Button btnCropScale = (Button)findViewById(R.id.btnCropScale);
		btnCropScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				previewTextView.setText(getResources().getString(R.string.CropScale));
				previewTextView.setTextColor(Color.parseColor("#00B1FF"));
				thisActivity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
				(new Thread(new Runnable() {
					public void run() {
						ImageUtil.cropScale(thisActivity, imageProcessedUri, "return");
						WallpaperUtil.wallpaperType = WallpaperUtil.SCALE;
						try {
							ActivityPreview.this.dismissDialog(StaticConfig.ID_DIALOG_CALL_CROP);
						} catch (IllegalArgumentException e) {
							Log.e(DEBUG_TAG, "Crop Image : IllegalArgumentException", e);
						}					}
				})).start();
			}
		});	
				
		// Renders the EXACT mode into the preview with TaskSetPreviewWallpaper. Unlike the other
		// mode buttons, this one always calls execute(), which from Honeycomb on queues tasks on
		// the serial executor instead of the thread pool.
		Button btnExact = (Button)findViewById(R.id.btnExact);
		btnExact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskSetPreviewWallpaper taskSetPreviewWallpaper = new TaskSetPreviewWallpaper(previewImageView, previewTextView, thisActivity, WallpaperUtil.EXACT);
				taskSetPreviewWallpaper.execute(imageProcessedUri);
			}
		});
		
		// An AsyncTask instance can run only once, so each click builds a new task.
		// executeOnExecutor exists only from Honeycomb (API 11), so older versions fall back to
		// execute().
		Button btnScale = (Button)findViewById(R.id.btnScale);
		btnScale.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskSetPreviewWallpaper taskSetPreviewWallpaper = new TaskSetPreviewWallpaper(previewImageView, previewTextView, thisActivity, WallpaperUtil.SCALE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					taskSetPreviewWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageProcessedUri);
				}
				else {
					taskSetPreviewWallpaper.execute(imageProcessedUri);
				}
			}
		});

		// Same pattern for STRETCH_LANDSCAPE.
		Button btnStretchLandscape = (Button)findViewById(R.id.btnStretchLandscape);
		btnStretchLandscape.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskSetPreviewWallpaper taskSetPreviewWallpaper = new TaskSetPreviewWallpaper(previewImageView, previewTextView, thisActivity, WallpaperUtil.STRETCH_LANDSCAPE);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					taskSetPreviewWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageProcessedUri);
				}
				else {
					taskSetPreviewWallpaper.execute(imageProcessedUri);
				}
			}
		});

		// Same pattern for STRETCH_PORTRAIT.
		Button btnStretchPortrait = (Button)findViewById(R.id.btnStretchPortrait);
		btnStretchPortrait.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskSetPreviewWallpaper taskSetPreviewWallpaper = new TaskSetPreviewWallpaper(previewImageView, previewTextView, thisActivity, WallpaperUtil.STRETCH_PORTRAIT);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					taskSetPreviewWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageProcessedUri);
				}
				else {
					taskSetPreviewWallpaper.execute(imageProcessedUri);
				}
			}
		});

		// Same pattern for SOLID_COLOR; the task still receives imageProcessedUri.
		Button btnSolidColor = (Button)findViewById(R.id.btnSolidColor);
		btnSolidColor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				TaskSetPreviewWallpaper taskSetPreviewWallpaper = new TaskSetPreviewWallpaper(previewImageView, previewTextView, thisActivity, WallpaperUtil.SOLID_COLOR);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					taskSetPreviewWallpaper.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, imageProcessedUri);
				}
				else {
					taskSetPreviewWallpaper.execute(imageProcessedUri);
				}
			}
		});
			
		// Lock-screen mode hides both scroll checkboxes and both landscape buttons. finish resets
		// doLockScreen to false, so it holds only for the launch that found it set.
		if (StaticConfig.doLockScreen) {
			checkBoxNoScroll.setVisibility(View.GONE);
			checkBoxScroll.setVisibility(View.GONE);				
			btnStretchLandscape.setVisibility(View.GONE);
			btnCropLandscape.setVisibility(View.GONE);
		}
		else {
			checkBoxNoScroll.setVisibility(View.VISIBLE);
			checkBoxScroll.setVisibility(View.VISIBLE);				
			btnStretchLandscape.setVisibility(View.VISIBLE);
			btnCropLandscape.setVisibility(View.VISIBLE);
		}
		
	}
	
	/**
	 * The platform calls this only for configuration changes the activity handles itself;
	 * otherwise the activity is recreated and onCreate runs again. Display sizes are re-read for
	 * the new orientation, and androidWPHeight follows the display height. androidWPWidth and the
	 * preview box keep their onCreate values; only the options panel is re-anchored. Rotating a
	 * 480×800 portrait display gives displayWPWidth 800 and displayWPHeight 480.
	 */
	public void onConfigurationChanged (Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			WallpaperUtil.displayWPWidth = thisActivity.getResources().getDisplayMetrics().widthPixels;
			WallpaperUtil.displayWPHeight = thisActivity.getResources().getDisplayMetrics().heightPixels;
			WallpaperUtil.androidWPHeight = WallpaperUtil.displayWPHeight;
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.RIGHT_OF, previewRelativeLayout.getId());
				params.addRule(RelativeLayout.BELOW, previewProcessButton.getId());
				wallpaperTypeLinearLayout.setLayoutParams(params);
			}
			else {
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.BELOW, previewRelativeLayout.getId());
				params.addRule(RelativeLayout.ABOVE, seekBarLinearLayout.getId());
				wallpaperTypeLinearLayout.setLayoutParams(params);
			}
		}
		catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "onConfigurationChanged : NullPointerException", e);
		}
	}	
	
	/**
	 * CANCEL, the up arrow, the default back handling and a successful set all end here. The
	 * result is set before super.finish() so that the caller receives it, and RESULT_OK needs
	 * wallpaperSet. Both static flags are cleared afterwards because statics outlive this instance
	 * and would otherwise carry into the next launch.
	 */
	public void finish() {
		if (wallpaperSet) {
			try {
				Intent resultIntent = new Intent();
				ActivityPreview.this.setResult(RESULT_OK, resultIntent);				
			}
			catch (ClassCastException e) {
				Log.e(DEBUG_TAG, "finish : ClassCastException", e);
			}
		}
		else {
			Intent resultIntent = new Intent();
	    	ActivityPreview.this.setResult(RESULT_CANCELED, resultIntent);
		}
		StaticConfig.doLockScreen = false;
		wallpaperSet = false;		
		super.finish();
	}

	/**
	 * Managed-dialog factory: the platform calls it on the first showDialog for an id and reuses
	 * that instance afterwards. Every id gets a cancelable indeterminate spinner, and an id other
	 * than the two checked gets one with no message.
	 */
	protected ProgressDialog onCreateDialog(int id) {
		ProgressDialog loadingDialog = new ProgressDialog(thisActivity);
		loadingDialog.setIndeterminate(true);
		loadingDialog.setCancelable(true);
		if (id == StaticConfig.ID_DIALOG_SAVEIMAGE)
			loadingDialog.setMessage(getResources().getString(R.string.SAVEIMAGE_MSG));
		else if (id == StaticConfig.ID_DIALOG_CALL_CROP)
			loadingDialog.setMessage(getResources().getString(R.string.LOAD_CROP_MSG));
		return loadingDialog;
	}	
	
    ////////////////////////////////////
    // OPTIONS MENU                   //
    ////////////////////////////////////
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// All three items always show in the action bar, and each order value equals its id, so
    	// they appear as done, cancel, reset.
    	menu.add(Menu.NONE, DONE, 3, R.string.menu_done).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, CANCEL, 4, R.string.cancel).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        menu.add(Menu.NONE, RESET, 5, R.string.Reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        return super.onCreateOptionsMenu(menu);
    }
    /**
     * Ids not handled below go to the superclass so that its default handling still applies.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean return_value;
        switch (item.getItemId()) {
	        // Packs the current image, the size statics, the history settings, the chosen
	        // wallpaperType and the noScroll choice into the set-wallpaper intent. Its OK result
	        // sets wallpaperSet and finishes this activity.
	        case DONE: {
	        	Intent setWallpaperIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER");
				setWallpaperIntent.setDataAndType(imageProcessedUri, "image/*");
				setWallpaperIntent .putExtra("origWPWidth", WallpaperUtil.origWPWidth);
				setWallpaperIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
				setWallpaperIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
				setWallpaperIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
				setWallpaperIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
				setWallpaperIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
				setWallpaperIntent.putExtra("ivHeight", StaticConfig.ivHeight);
				setWallpaperIntent.putExtra("bgColor", StaticConfig.backGroundColor);
				setWallpaperIntent.putExtra("imageSize", StaticConfig.imageSize);
				setWallpaperIntent.putExtra("highDef", StaticConfig.highDef);
				setWallpaperIntent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
				setWallpaperIntent.putExtra("wallpaperHistoryCount", StaticConfig.wallpaperHistoryCount);				
				setWallpaperIntent.putExtra("setWallpaperType", WallpaperUtil.wallpaperType);
				setWallpaperIntent.putExtra("cachePath", StaticConfig.cachePath);
				setWallpaperIntent.putExtra("NoScroll", WallpaperUtil.noScroll);
				startActivityForResult(setWallpaperIntent, StaticConfig.REQUEST_SETWALLPAPER);				
				return_value = true;
				break;
			}
	        case CANCEL: {
				finish();
				return_value = true;
				break;
	        }
	        // Restores the label, the original URI, its decoded preview (or badfile) and the
	        // bordered background. wallpaperType, noScroll and the seek bar caps keep their
	        // current values.
	        case RESET: {
				previewTextView.setText("Preview");
				previewTextView.setTextColor(Color.parseColor("#FFFFFF"));
				imageProcessedUri = originalImageUri;

				Image imageToResize = new Image();
				imageToResize.setImageUri(imageProcessedUri);
				Bitmap resizeBitmap = null;
				try {
					resizeBitmap = imageToResize.decode(1280, Bitmap.Config.RGB_565);
				} catch (FileNotFoundException e) {
					Log.e(DEBUG_TAG, "onCreate : FileNotFoundException : Iamge to Resize",e);
				}
				if (resizeBitmap != null) {
					previewImageView.setImageBitmap(resizeBitmap);
				}
				else {
					previewImageView.setImageResource(R.drawable.badfile);				
				}
				previewRelativeLayout.setBackgroundDrawable(getResources().getDrawable(R.drawable.wallpaper_boarder));
				return_value = true;
				break;
			}
	        case android.R.id.home: {
				finish();
				return_value = true;
				break;
	        }
	        default: {
		        return_value = super.onOptionsItemSelected(item);
	        	break;
	        }
        }
        return return_value;
    }    

    /**
     * Preview height that keeps the source aspect ratio at full display width: origWPHeight /
     * origWPWidth × displayWPWidth, truncated. A 960×800 source on a 480-wide display gives 800 /
     * 960 × 480 = 400. With origWPWidth 0 the double division yields infinity or NaN, which the
     * int cast turns into Integer.MAX_VALUE or 0. Any caught throwable is logged and 0 is
     * returned.
     */
    private int findScalePortriat() {
		int value = 0;
		try {
			double layoutHeight = WallpaperUtil.origWPHeight/(double)WallpaperUtil.origWPWidth * (double)WallpaperUtil.displayWPWidth;
			value = (int) layoutHeight;
		}
		catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		}
		catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		}
		catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		}
		catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		}
		catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		}
		catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return value;
	}

    /**
     * Preview width at full display height: origWPWidth / origWPHeight × displayWPHeight minus 80,
     * truncated. A 960×800 source on a 480-high display gives 960 / 800 × 480 − 80 = 496. A zero
     * origWPHeight gives the same infinity and NaN cases as the portrait method, and a narrow
     * source can make the result negative.
     */
    private int findScaleLandscape() {
		int value = 0;
		try {
			double layoutWidth = WallpaperUtil.origWPWidth/(double)WallpaperUtil.origWPHeight * (double)WallpaperUtil.displayWPHeight - 80;
			value = (int) layoutWidth;
		}
		catch (OutOfMemoryError e) {
			Log.e(DEBUG_TAG, "Save Exact Image : OutOfMemoryError", e);
		}
		catch (SecurityException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : SecurityException", e);
		}
		catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : NullPointerException", e);
		}
		catch (IllegalArgumentException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : IllegalArgumentException", e);
		}
		catch (RuntimeException e) {
			Log.e(DEBUG_TAG, "Save Exact Image : RuntimeException", e);
		}
		catch (Exception e) {
			Log.e(DEBUG_TAG, "Save Exact Image : Exception", e);
		}
		return value;
	}
    
	/**
	 * A cancelled process, crop or set-wallpaper request shows a short cancel toast; other request
	 * codes and result codes are ignored.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_CANCELED) {
			switch (requestCode) {
				case StaticConfig.REQUEST_PROCESSIMAGE:
				case StaticConfig.REQUEST_CROP_IMAGE:
				case StaticConfig.REQUEST_SETWALLPAPER: {
					Toast.makeText(thisActivity, getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		}
		else if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case StaticConfig.REQUEST_PROCESSIMAGE:
				// Process and crop results carry the new image as an "imageUri" string extra. It
				// replaces imageProcessedUri, so later modes, crops and DONE use the processed
				// image, and it is decoded into the preview with ActivityImageViewer.bitmapConfig.
				// A FileNotFoundException is logged and leaves the previous bitmap on screen.
				case StaticConfig.REQUEST_CROP_IMAGE: {
					Bundle extras = data.getExtras();
					if (extras != null) {
						String imageStr = extras.getString("imageUri");
						imageProcessedUri = Uri.parse(imageStr);
						Image image = new Image();
					    image.setImageUri(imageProcessedUri);
					    image.fixMediaStore(thisActivity);
					    
						synchronized(thisActivity) {
							try {
								Bitmap bitmap = image.decode(1280, ActivityImageViewer.bitmapConfig);
								previewImageView.setImageBitmap(bitmap);
							}
							catch (FileNotFoundException e) {
								Log.e(DEBUG_TAG, "REQUEST_PROCESSIMAGE : FileNotFoundException", e);							
							}
						}
					}
					break;
				}
				// wallpaperSet is recorded before finish runs, so finish reports RESULT_OK to the
				// caller.
				case StaticConfig.REQUEST_SETWALLPAPER: {
					wallpaperSet = true;
					finish();
					break;
				}
			}
		}
	}		

}
