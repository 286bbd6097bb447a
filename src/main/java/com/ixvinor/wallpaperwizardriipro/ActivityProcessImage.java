/*
 * Reads image settings from intent extras, copies them into static fields of WallpaperUtil,
 * StaticConfig and Log, and then opens one of two dialogs: a menu of image operations ("process")
 * or the save-options dialog ("saveImage"). A chosen operation shows an indeterminate progress
 * dialog built by onCreateDialog, runs the matching MainView call on a new thread, stores the
 * returned Uri in imageUri, dismisses the progress dialog and calls finish. Gamma and saturation
 * first ask for a value in a list dialog and keep it in a field that the worker thread reads.
 * finish turns the static flags imageProcessed and fileSaved into the activity result and then
 * clears them. The save dialogs and the crop result in onActivityResult set fileSaved before
 * finishing.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

public class ActivityProcessImage extends Activity {
	/**
	 * Package-visible so the crop task classes log under the same tag as this activity.
	 */
	static final String DEBUG_TAG = ActivityProcessImage.class.getSimpleName();

	// Activity context
	private static Activity thisActivity		= null;
	/**
	 * Written by the worker threads with the Uri returned from MainView. finish sends its string
	 * form only when imageProcessed is set, and imageProcessed is set only when this is non-null.
	 */
	private Uri imageUri = null;

	/**
	 * Chosen in the gamma list dialog before processImage("gamma") starts its thread, which reads
	 * it. Dark choices are below 1 (0.25 to 0.75) and light choices are above 1 (2.0 to 4.0).
	 */
	private double gammaPercentage;

	/**
	 * Set from the saturation list to a multiple of 10 between 10 and 90, then read by the
	 * saturation worker thread.
	 */
	private int saturationPercentage;
	/**
	 * Passed as subType for histogramEQ, greyScale, invert, binarize, gamma and saturation, whose
	 * branches in processImage do not read it.
	 */
	private String sub_type;
	
	/**
	 * Static, so the worker threads, the static save dialogs and finish all see the same value.
	 * finish resets this flag and fileSaved, so a later launch starts with both false.
	 */
	private static boolean imageProcessed = false;
	private static boolean fileSaved = false;
		
	/** Called when the activity is first created. */
	@Override
	public void onCreate (Bundle icicle) {
		super.onCreate(icicle);

		// Kept in a static field so that dialogs and builders created later can use this activity
		// as their context.
		thisActivity = this;
		
		// Runs before setContentView and before any getString call in this class.
		AppLocale.getInstance(thisActivity).setDefaultLocale();

		// Retrieve preferences
		Preferences.getPrefs(thisActivity);

		// Set screen orientation
		if (StaticConfig.screenOrientation!=ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
			thisActivity.setRequestedOrientation (StaticConfig.screenOrientation);
		
		// Turn off the window's title bar
		if (StaticConfig.fullScreen)
			requestWindowFeature(Window.FEATURE_NO_TITLE);

		// requestWindowFeature above has to come before this call, because Android rejects feature
		// requests once content has been set. The fullscreen flag, by contrast, can be added
		// afterwards.
		setContentView (R.layout.processimageactivity);
		if (StaticConfig.fullScreen)
			getWindow().addFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		// The picture Uri comes from the intent data, and every other argument comes from the
		// extras.
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// Get process arguments
		String processType;
		
		// With no extras, no dialog opens and only the cancel button does anything, which finishes
		// with RESULT_CANCELED unless a static flag is still set.
		if (extras != null) {
			Uri pictureUri = intent.getData();
			
			// Common variables
			WallpaperUtil.origWPWidth = extras.getInt("origWPWidth");
			// A key that is absent yields 0 from getInt, false from getBoolean and null from
			// getString.
			WallpaperUtil.origWPHeight = extras.getInt("origWPHeight");
			WallpaperUtil.displayWPWidth = extras.getInt("displayWPWidth");
			WallpaperUtil.displayWPHeight = extras.getInt("displayWPHeight");
			WallpaperUtil.androidWPWidth = extras.getInt("androidWPWidth");
			WallpaperUtil.androidWPHeight = extras.getInt("androidWPHeight");
			StaticConfig.ivHeight = extras.getInt("ivHeight");
			StaticConfig.backGroundColor = extras.getInt("bgColor");
			StaticConfig.imageSize = extras.getInt("imageSize");
			StaticConfig.highDef = extras.getBoolean("highDef");
			// Only "process" and "saveImage" start anything here. Other values, such as the
			// individual operation names, are used only by the menu inside this activity.
			processType = extras.getString("processType");
			String subType = extras.getString("subType");
			StaticConfig.cachePath = extras.getString("cachePath");
			Log.debug = extras.getBoolean("debug");

			// Exec
			if (processType.equals("process")) {
				// Opens the operation menu. The operation and its subtype are decided there, not
				// by the subType extra.
				ProcessImageDialog(pictureUri).show();
			} else if (processType.equals("saveImage")) {
				// Goes through processImage, whose "saveImage" branch shows the static
				// save-options dialog for this activity.
				processImage(pictureUri, processType, subType);
			}
		}

		// Cancel button
		Button cancelSet = (Button) findViewById(R.id.cancelSetWallpaper);
		// Finishing here reports RESULT_CANCELED when neither static flag has been set.
		cancelSet.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				finish();
			}
		});
	}

	/**
	 * Generic finish method
	 */
	@Override
	public void finish() {

		// imageProcessed is checked first, so a finished transform reports RESULT_OK with the new
		// Uri even if fileSaved is also set. A save with no transform reports RESULT_OK with an
		// empty intent.
		if(imageProcessed){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("imageUri", imageUri.toString());
			setResult(RESULT_OK, resultIntent);
		} else if (fileSaved) {
			Intent resultIntent = new Intent();
			setResult(RESULT_OK, resultIntent);
		} else {
			Intent resultIntent = new Intent();
			setResult(RESULT_CANCELED, resultIntent);
		}
		
		// Both flags are static and outlive this instance. Without this reset, the next launch
		// that is cancelled would report a stale RESULT_OK.
		fileSaved = false;
		imageProcessed = false;
		super.finish();
	}

	@Override
	protected ProgressDialog onCreateDialog (int id) {
		// Android calls this once per id through showDialog and reuses the returned dialog on
		// later calls with that id. An id not matched below yields a spinner with no message.
		ProgressDialog loadingDialog = new ProgressDialog(thisActivity);
		loadingDialog.setIndeterminate(true);
		// Back can close the spinner, but the worker thread keeps running and still calls finish
		// when it is done.
		loadingDialog.setCancelable(true);

		if (id == StaticConfig.ID_DIALOG_ROTATE) {
			loadingDialog.setMessage(getResources().getString(R.string.ROTATE_MSG));
		} else if (id == StaticConfig.ID_DIALOG_FLIP) {
			loadingDialog.setMessage(getResources().getString(R.string.FLIP_MSG));
		} else if (id == StaticConfig.ID_DIALOG_HISTOGRAMEQ) {
			loadingDialog.setMessage(getResources().getString(R.string.HISTOGRAMEQ_MSG));
		} else if (id == StaticConfig.ID_DIALOG_GAMMA) {
			loadingDialog.setMessage(getResources().getString(R.string.GAMMA_MSG));
		} else if (id == StaticConfig.ID_DIALOG_SATURATION) {
			loadingDialog.setMessage(getResources().getString(R.string.SATURATION_MSG));
		} else if (id == StaticConfig.ID_DIALOG_BINARIZE) {
			loadingDialog.setMessage(getResources().getString(R.string.BINARIZE_MSG));
		} else if (id == StaticConfig.ID_DIALOG_GREYSCALE) {
			loadingDialog.setMessage(getResources().getString(R.string.GREYSCALE_MSG));
		} else if (id == StaticConfig.ID_DIALOG_INVERT) {
			loadingDialog.setMessage(getResources().getString(R.string.INVERT_MSG));
		} else if (id == StaticConfig.ID_DIALOG_SAVEIMAGE) {
			loadingDialog.setMessage(getResources().getString(R.string.SAVEIMAGE_MSG));
		} else if (id == StaticConfig.ID_DIALOG_CALL_CROP) {
			loadingDialog.setMessage(getResources().getString(R.string.LOAD_CROP_MSG));
		}

		// Dismissed by the worker threads through dismissDialog with the same id.
		return loadingDialog;
	}

	/**
	 * Each transform branch follows the same order: show the progress dialog for the operation,
	 * compute on a new thread, dismiss the dialog, set imageProcessed from whether a Uri came
	 * back, then finish. Unknown processType values do nothing.
	 */
	private void processImage(final Uri pictureUri, final String processType, final String subType) {

		if (processType.equals("flip")) {
			showDialog(StaticConfig.ID_DIALOG_FLIP);
			new Thread (new Runnable() {
				@Override
				public void run () {
					// If subType is neither "vertically" nor "horizontally", imageUri keeps its
					// previous value. For a fresh activity that value is null, so the result is
					// RESULT_CANCELED.
					if (subType.equals("vertically")) {
						// Direction code 1 is used for vertical and 0 for horizontal.
						imageUri = MainView.flip(1, pictureUri);
					} else if (subType.equals("horizontally")) {
						imageUri = MainView.flip(0, pictureUri);
					}
					try {
						// dismissDialog throws IllegalArgumentException when no dialog with this
						// id was shown through showDialog. The exception is logged so that finish
						// still runs.
						dismissDialog(StaticConfig.ID_DIALOG_FLIP);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					// A null Uri from MainView means the operation produced nothing, and finish
					// then reports RESULT_CANCELED unless fileSaved is set.
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("histogramEQ")) {
			showDialog(StaticConfig.ID_DIALOG_HISTOGRAMEQ);
			new Thread (new Runnable() {
				@Override
				public void run () {
					imageUri = MainView.HistogramEQ(pictureUri);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_HISTOGRAMEQ);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();

		} else if (processType.equals("binarize")) {
			showDialog(StaticConfig.ID_DIALOG_BINARIZE);
			new Thread (new Runnable() {
				@Override
				public void run () {
					imageUri = MainView.binarize(pictureUri);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_BINARIZE);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("gamma")) {
			showDialog(StaticConfig.ID_DIALOG_GAMMA);
			new Thread (new Runnable() {
				@Override
				public void run () {
					// gammaPercentage was set in the list dialog just before processImage was
					// called, so this thread reads the value that was chosen.
					imageUri = MainView.gammaCorrection(pictureUri, gammaPercentage);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_GAMMA);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("saturation")) {
			showDialog(StaticConfig.ID_DIALOG_SATURATION);
			new Thread (new Runnable() {
				@Override
				public void run () {
					// saturationPercentage is read here after the list dialog has set it to a
					// value between 10 and 90.
					imageUri = MainView.saturation(pictureUri, saturationPercentage);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_SATURATION);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("greyScale")) {
			showDialog(StaticConfig.ID_DIALOG_GREYSCALE);
			new Thread (new Runnable() {
				@Override
				public void run () {
					imageUri = MainView.grayScale(pictureUri);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_GREYSCALE);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("invert")) {
			showDialog(StaticConfig.ID_DIALOG_INVERT);
			new Thread (new Runnable() {
				@Override
				public void run () {
					imageUri = MainView.invert(pictureUri);
					try {
						dismissDialog(StaticConfig.ID_DIALOG_INVERT);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("rotate")) {
			showDialog(StaticConfig.ID_DIALOG_ROTATE);
			new Thread (new Runnable() {
				@Override
				public void run () {
					// As with flip, a subType that is neither "counter" nor "clock" leaves
					// imageUri unchanged.
					if (subType.equals("counter")) {	// Counter clock wise
						imageUri = MainView.rotate(StaticConfig.ROTATE_COUNTER, pictureUri);
					} else if (subType.equals("clock")) { // Clock wise
						imageUri = MainView.rotate(StaticConfig.ROTATE_CLOCK, pictureUri);
					}
					try {
						dismissDialog(StaticConfig.ID_DIALOG_ROTATE);
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "processImage : IllegalArgumentException", e);
					}
					
					if(imageUri != null) {
						imageProcessed = true;
					} else {
						imageProcessed = false;
					}

					finish();
				}
			}).start();
		} else if (processType.equals("saveImage")) {
			// No progress dialog or thread is started for saving. The activity is finished later
			// by the filename dialog buttons or through onActivityResult after a crop.
			saveImage(thisActivity, pictureUri).show();
		}
	}

	/**
	 * Save-options dialog, static so any activity can use it. The crop buttons call
	 * activity.showDialog(2), so activity's onCreateDialog must handle id 2. Every other button builds a bitmap,
	 * then opens the filename dialog or shows a failure toast. It dismisses this dialog in both
	 * cases.
	 */
	public static Dialog saveImage(final Activity activity, final Uri pictureUri) {
		// custom dialog
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.saveimage_dialog);
		dialog.setTitle(activity.getResources().getString(R.string.SaveImage));

		// Current wallpaper
		Button btnCurrentWallpaper = (Button) dialog.findViewById(R.id.btnCurrentWallpaper);
		btnCurrentWallpaper.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Failure shows a toast and does not open the filename dialog, so the activity
				// stays open.
				Bitmap saveBitmap = ImageUtil.getCurrentWallpaper(activity);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.failedToGetCurrentWallpaper), Toast.LENGTH_SHORT).show();
				}

				try {
					// The save-options dialog closes after the filename dialog has been shown. The
					// two are separate Dialog objects, so the filename dialog stays visible.
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Exact
		Button btnCropExact = (Button) dialog.findViewById(R.id.btnCropExact);
		// The crop listeners receive this dialog so that their worker thread can dismiss it after
		// the crop call returns.
		btnCropExact.setOnClickListener(new CropExactListener(activity, pictureUri, dialog));

		// Landscape
		Button btnCropLandscape = (Button) dialog.findViewById(R.id.btnCropLandscape);
		btnCropLandscape.setOnClickListener(new CropLandscapeListener(activity, pictureUri, dialog));

		// Portrait
		Button btnCropPortrait = (Button) dialog.findViewById(R.id.btnCropPortrait);
		btnCropPortrait.setOnClickListener(new CropPortraitListener(activity, pictureUri, dialog));

		// Crop Scale
		Button btnCropScale = (Button) dialog.findViewById(R.id.btnCropScale);
		btnCropScale.setOnClickListener(new CropScaleListener(activity, pictureUri, dialog));

		// Exact
		Button btnExact = (Button) dialog.findViewById(R.id.btnExact);
		btnExact.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Exact, scale, stretch and solid color share one pattern: build the bitmap on the
				// UI thread, then either ask for a filename or report imageProcessFail.
				Bitmap saveBitmap = ImageUtil.exact(activity, pictureUri, true);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Scale
		Button btnScale = (Button) dialog.findViewById(R.id.btnScale);
		btnScale.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Bitmap saveBitmap = ImageUtil.scale(activity, pictureUri, true);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Stretch Landscape
		Button btnStretchLandscape = (Button) dialog.findViewById(R.id.btnStretchLandscape);
		btnStretchLandscape.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Bitmap saveBitmap = ImageUtil.stretchLandscape(activity, pictureUri, true);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Stretch Portrait
		Button btnStretchPortrait = (Button) dialog.findViewById(R.id.btnStretchPortrait);
		btnStretchPortrait.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				Bitmap saveBitmap = ImageUtil.stretchPortrait(activity, pictureUri, true);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Solid color
		Button btnSolidColor = (Button) dialog.findViewById(R.id.btnSolidColor);
		btnSolidColor.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Unlike the other buttons, solid color does not use pictureUri.
				Bitmap saveBitmap = ImageUtil.solidColor(activity);
				if (saveBitmap != null) {
					saveFilename(activity, saveBitmap).show();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
				}
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		return dialog;
	}

	/**
	 * Filename prompt for a ready bitmap. An empty name keeps the dialog open with a toast. Both
	 * Save and Cancel finish activity, so leaving this dialog by either button ends the calling activity.
	 */
	public static Dialog saveFilename(final Activity activity, final Bitmap bitmap) {
		// custom dialog
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.inputname_dialog);
		dialog.setTitle(activity.getResources().getString(R.string.Filename));

		// Filename text
		final EditText textFilename = (EditText) dialog.findViewById(R.id.inputNameEditText);

		// OK button
		Button btnFilenameSave = (Button) dialog.findViewById(R.id.btnSave);
		btnFilenameSave.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {

				// Check filename
				if (!TextUtils.isEmpty(textFilename.getText())) {
					// Save the image
					// The returned filename is shown as the toast text.
					String filename = ImageUtil.saveImage(bitmap, activity, textFilename.getText().toString());
					
					// Set before activity.finish() so ActivityProcessImage.finish() reports RESULT_OK.
					fileSaved = true;
					
					try {
						dialog.dismiss();
					} catch (IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
					}

					// The toast text is whatever ImageUtil.saveImage returned.
					Toast.makeText (activity, filename, Toast.LENGTH_SHORT).show();
					activity.finish();
				}
				else {
					Toast.makeText (activity, activity.getResources().getString(R.string.enterFilename), Toast.LENGTH_SHORT).show();
				}
			}
		});

		// Cancel button
		Button btnFilenameCancel = (Button) dialog.findViewById(R.id.btnCancel);
		// Cancel leaves fileSaved unchanged, so for this activity the result is RESULT_CANCELED
		// unless a static flag was already set.
		btnFilenameCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
				activity.finish();
			}
		});

		return dialog;
	}

	/**
	 * Menu of operations. Each row passes a fixed operation name and subtype to processImage.
	 * processImage returns right after starting its thread, which lets the menu be dismissed
	 * immediately afterward.
	 */
	private Dialog ProcessImageDialog (final Uri pictureUri) {
		// custom dialog
		final Dialog dialog = new Dialog(thisActivity);
		dialog.setContentView(R.layout.processimage_dialog);
		dialog.setTitle(getResources().getString(R.string.Processtype));

		// HistogramEQ
		LinearLayout HistogramEQLinearLayout = (LinearLayout) dialog.findViewById(R.id.HistogramEQLinearLayout);
		HistogramEQLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "histogramEQ", sub_type);
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Grey scale
		LinearLayout GreyscaleLinearLayout = (LinearLayout) dialog.findViewById(R.id.GreyscaleLinearLayout);
		GreyscaleLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "greyScale", sub_type);
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Gamma
		LinearLayout GammaLinearLayout = (LinearLayout) dialog.findViewById(R.id.GammaLinearLayout);
		GammaLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				// Gamma and saturation close the menu first and then ask for a value. The
				// operation starts only when an item is picked, so dismissing the value list
				// starts nothing.
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
				// Get the gamma value
				createGammaActionDialog(pictureUri, dialog).show();

			}
		});

		// Saturation
		LinearLayout SaturationLayout = (LinearLayout) dialog.findViewById(R.id.SaturationLayout);
		SaturationLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
				// Get the saturation value
				createSaturationActionDialog(pictureUri, dialog).show();
			}
		});


		// Invert
		LinearLayout InvertLinearLayout = (LinearLayout) dialog.findViewById(R.id.InvertLinearLayout);
		InvertLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "invert", sub_type);
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});
	
		// Binarize
		LinearLayout BinarizeLayout = (LinearLayout) dialog.findViewById(R.id.BinarizeLayout);
		BinarizeLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "binarize", sub_type);
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}

			}
		});

		// FlipV
		LinearLayout FlipVLinearLayout = (LinearLayout) dialog.findViewById(R.id.FlipVLinearLayout);
		FlipVLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "flip", "vertically");
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// FlipH
		LinearLayout FlipHLinearLayout = (LinearLayout) dialog.findViewById(R.id.FlipHLinearLayout);
		FlipHLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "flip", "horizontally");
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Clock
		LinearLayout ClockLinearLayout = (LinearLayout) dialog.findViewById(R.id.ClockLinearLayout);
		ClockLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "rotate", "clock");
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		// Counter Clock
		LinearLayout CounterClockLinearLayout = (LinearLayout) dialog.findViewById(R.id.CounterClockLinearLayout);
		CounterClockLinearLayout.setOnClickListener(new View.OnClickListener() {
			public void onClick (View v) {
				processImage(pictureUri, "rotate", "counter");
				try {
					dialog.dismiss();
				} catch (IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		return dialog;
	}

	/**
	 * Only REQUEST_CROP_IMAGE is handled, and other request codes are ignored. A cancelled crop
	 * shows a toast and finishes with the flags unchanged. A completed crop sets fileSaved, so
	 * finish reports RESULT_OK without a Uri.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_CANCELED) {
			switch(requestCode){
			case StaticConfig.REQUEST_CROP_IMAGE:
				Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
				finish();
				break;
			}
		} else if (resultCode == RESULT_OK) {
			switch(requestCode){
			case StaticConfig.REQUEST_CROP_IMAGE:
				fileSaved = true;
				finish();
				break;
			}
		}
	}
	
	/**
	 * The chosen item is matched by comparing its text with the resource strings. Two separate if
	 * chains run, and only one of them can match. For example, choosing Darkmedium sets 0.50, the
	 * second chain matches nothing, and processImage then runs with 0.50.
	 */
	private AlertDialog createGammaActionDialog (final Uri pictureUri, final Dialog dialog) {
		final CharSequence[] items = {	getResources().getString(R.string.Darklight),
										getResources().getString(R.string.Darkmedium), 	
										getResources().getString(R.string.Darkdark),
										getResources().getString(R.string.Lightlight),
										getResources().getString(R.string.Lightmedium), 
			                            getResources().getString(R.string.Lightdark)};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setTitle(getResources().getString(R.string.GammaSelection));
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int item) {
				if(items[item].equals(getResources().getString(R.string.Darklight))) {
					gammaPercentage = 0.75;
				} else if(items[item].equals(getResources().getString(R.string.Darkmedium))) {
					gammaPercentage = 0.50;
				} else if(items[item].equals(getResources().getString(R.string.Darkdark))) {
					gammaPercentage = 0.25;
				} 
				if(items[item].equals(getResources().getString(R.string.Lightlight))) {
					gammaPercentage = 2.0;
				} else if(items[item].equals(getResources().getString(R.string.Lightmedium))) {
					gammaPercentage = 3.0;
				} else if(items[item].equals(getResources().getString(R.string.Lightdark))) {
					gammaPercentage = 4.0;
				} 
				
			// Runs after gammaPercentage has been set above. Choosing any of the six listed items
			// sets the value before processing starts.
			processImage(pictureUri, "gamma", sub_type);
			}
		});
	
		return builder.create();
	}

	private AlertDialog createSaturationActionDialog (final Uri pictureUri, final Dialog dialog) {
		// The labels are the percentages themselves, so choosing "60" is matched by the second
		// chain and sets 60 before processImage runs.
		final CharSequence[] items = { "90", "80", "70","60","50", "40", "30", "20", "10"};
		
		AlertDialog.Builder builder = new AlertDialog.Builder(thisActivity);
		builder.setTitle(getResources().getString(R.string.SaturationPercentage));
		
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick (DialogInterface dialog, int item) {
				if(items[item].equals("90")) {
					saturationPercentage = 90;
				} else if(items[item].equals("80")) {
					saturationPercentage = 80;
				} 
				if(items[item].equals("70")) {
					saturationPercentage = 70;
				} else if(items[item].equals("60")) {
					saturationPercentage = 60;
				} else if(items[item].equals("50")) {
					saturationPercentage = 50;
				}
				if(items[item].equals("40")) {
					saturationPercentage = 40;
				} else if(items[item].equals("30")) {
					saturationPercentage = 30;
				} else if(items[item].equals("20")) {
					saturationPercentage = 20;
				}
				if(items[item].equals("10")) {
					saturationPercentage = 10;
				}
				// The worker thread started here reads the value that was just set.
				processImage(pictureUri, "saturation", sub_type);
			}
		});

		return builder.create();
	}
}
