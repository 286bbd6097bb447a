/*
 * Shows one image passed in the intent data and lets the user choose the size it will be saved or
 * shared at, then hands the chosen bitmap to a save or share task. The target size lives in six
 * static WallpaperUtil fields, seeded from intent extras in onCreate. The seek bar, the typed
 * width and height, the two force-size check boxes and the menu presets all rewrite those fields.
 * The save button either opens the saveImage options dialog or goes straight to the saveFilename
 * prompt, and the share button goes to shareFilename. Static flags record whether a file was saved
 * or shared, and finish() reads them to pick the result it returns.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.ixvinor.colorpicker.ColorPickerDialog;
import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.task.TaskSaveImage;
import com.ixvinor.task.TaskShareImage;
import com.ixvinor.util.Image;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

import java.io.FileNotFoundException;

/**
 * The dialog builders below are static, so the views and flags they touch (the edit fields,
 * thisActivity, fileSaved, shareSelected) are static too and are shared by every instance of this
 * activity.
 */
public class ActivityResizeImage extends Activity {
	
	/**
	 * Log tag used by the instance handlers and by the static dialog handlers.
	 */
	static final String DEBUG_TAG = ActivityResizeImage.class.getSimpleName();
	
	/**
	 * Set at the start of onCreate; the static dialogs check its isFinishing() before showing the
	 * filename prompt, so they depend on onCreate having run.
	 */
	private static Activity thisActivity = null;
	
	/**
	 * Read only by finish() when imageProcessed is set; that branch calls toString() on it.
	 */
	private Uri imageUri = null;
	/**
	 * The two check boxes act as exclusive options: checking one unchecks the other.
	 * onConfigurationChanged reads their checked state to decide which size to show.
	 */
	private CheckBox forceWallpaperSizeCheckBox;
	private CheckBox forceDisplaySizeCheckBox;
	
	private RelativeLayout rl;
	/**
	 * Static so that createForceSizeDialog, a static method, can write the preset size into them.
	 */
	private static EditText editManualScaleHeight;
	private static EditText editManualScaleWidth;
			
	/**
	 * Static result flags read by finish(); imageProcessed and fileSaved are cleared there, so
	 * each opening of the activity starts from false.
	 */
	private static boolean imageProcessed = false;
	/**
	 * Set from TaskSaveImage.isFileSaved() when a save task completes, and set to true when the
	 * crop activity returns RESULT_OK.
	 */
	private static boolean fileSaved = false;
	/**
	 * Set by the save button (false) and the share button (true); each saveImage option except the
	 * current-wallpaper one reads it to choose between sharing and asking for a filename.
	 */
	private static boolean shareSelected = false;
	/**
	 * These two mirror the check boxes. While either is true, the seek bar no longer rewrites the
	 * WallpaperUtil sizes, and the save button goes through the saveImage options dialog.
	 */
	private boolean forceWallpaperSize = false;
	private boolean forceDisplaySize = false;
	/**
	 * Only read by the seek bar listener; while false, moving the seek bar also updates the edit
	 * fields and the WallpaperUtil orig size.
	 */
	private boolean backgroundImage = false;
	
	/**
	 * Copies of the six sizes received through the extras. The check boxes restore WallpaperUtil
	 * from these after the seek bar or typed values have overwritten it.
	 */
	private int origWPWidth = 0;
	private int origWPHeight = 0;
	private int displayWPWidth = 0;
	private int displayWPHeight = 0;
	private int androidWPWidth = 0;
	private int androidWPHeight = 0;
	
	/**
	 * Last free-mode width and height text. It is restored into the edit fields when a check box
	 * is unchecked or the configuration changes. It stays "0" if the image fails to decode.
	 */
	private CharSequence textDisplayWidth = "0";
	private CharSequence textDisplayHeight = "0";
	
    /**
     * Setup order matters: thisActivity is set first for the static helpers, requestWindowFeature
     * runs before setContentView as Android requires, and all image-related listeners are attached
     * only when the intent carries extras.
     */
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        // Assigned before anything else so the locale and preference helpers and the static
        // dialogs can reach this instance.
        thisActivity = this;
        
        // Get the current app locale and update if necessary
        AppLocale.getInstance(thisActivity).setDefaultLocale();
        
        // Called before StaticConfig.screenOrientation and StaticConfig.fullScreen are read below.
        Preferences.getPrefs(thisActivity);
        
        // The orientation is only forced when the configuration names a specific one; UNSPECIFIED
        // leaves the system default.
        if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
        	thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
        }
        
        if (StaticConfig.fullScreen) {
        	// requestWindowFeature throws if called after setContentView, so the title bar is
        	// removed here and the fullscreen flag is added after the layout is set.
        	requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.resizeimageactivity);
        
        if (StaticConfig.fullScreen) {
        	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
          
          final Intent intent = getIntent();
          final Bundle extras = intent.getExtras();

          // Without extras, only the colour picker and cancel buttons get listeners; the image,
          // seek bar, check boxes, edit fields, save and share buttons are left unwired.
          if(extras != null) {
        	  

        	  	// The image to resize comes from the intent's data URI, while the sizes and
        	  	// settings come from its extras.
        	  	final Uri imageToResizeUri = intent.getData();
        	  	
        	  	// A key missing from the extras gives 0 for getInt, false for getBoolean and null
        	  	// for getString, so every size defaults to 0 when the caller leaves it out.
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
        	  	
        	  	// These copies are taken after the extras are read and before any listener can
        	  	// change WallpaperUtil, so they hold the caller's values.
        	  	origWPWidth = WallpaperUtil.origWPWidth;
    		  	origWPHeight = WallpaperUtil.origWPHeight ;
    		  	displayWPWidth = WallpaperUtil.displayWPWidth;
    		  	displayWPHeight = WallpaperUtil.displayWPHeight;
    		  	androidWPWidth = WallpaperUtil.androidWPWidth;
    		  	androidWPHeight = WallpaperUtil.androidWPHeight;
        	  		
        	  	
        	  	rl = (RelativeLayout) findViewById(R.id.ResizeRelativeLayout);
        	  	
        	  	editManualScaleWidth = (EditText) findViewById(R.id.editManualScaleWidth);
				// Focus is cleared so the keyboard does not open on these fields when the screen
				// appears.
				editManualScaleWidth.clearFocus();
				editManualScaleHeight = (EditText) findViewById(R.id.editManualScaleHeight);
				editManualScaleHeight.clearFocus();
				
				// Shows "0" until a successful decode below replaces it with the image's size.
				editManualScaleWidth.setText(textDisplayWidth);
				editManualScaleHeight.setText(textDisplayHeight);
				
        	  	final ImageView ImageToResize = (ImageView) findViewById(R.id.ImageToResize);
        	  	// Image class will handle downscaling
        	  	final Image imageToResize = new Image();
        	  	// The same Image object is captured by the seek bar and key listeners, which use
        	  	// its getWidth() and getHeight() as the base for every proportional size.
        	  	imageToResize.setImageUri(imageToResizeUri);
        	  	
        	  	Bitmap resizeBitmap = null;

        	  	try {
        	  		// Decodes in RGB_565, which uses two bytes per pixel rather than four. A
        	  		// missing file is only logged and leaves resizeBitmap null.
        	  		resizeBitmap = imageToResize.decode(1280, Bitmap.Config.RGB_565);
				} catch (FileNotFoundException e) {
					Log.e(DEBUG_TAG, "onCreate : FileNotFoundException : Iamge to Resize", e);
				}
        	  	
        	  	// On success the edit fields and the textDisplay copies show the image's own width
        	  	// and height. On failure a placeholder drawable is shown and the fields keep "0".
        	  	if (resizeBitmap != null) {
        	  		ImageToResize.setImageBitmap(resizeBitmap);
					CharSequence Height = String.valueOf(imageToResize.getHeight());
					editManualScaleHeight.setText(Height);
					textDisplayHeight = Height;
					CharSequence Width = String.valueOf(imageToResize.getWidth());
					editManualScaleWidth.setText(Width);
					textDisplayWidth = Width;
        	  	} else {
        	  		ImageToResize.setImageResource(R.drawable.badfile);
        	  	}
        	  	
        	  	SeekBar seekbarImageResize = (SeekBar) findViewById(R.id.seekbarImageResize);
        	  	// The progress value is treated as a percentage of size. Only onProgressChanged
        	  	// does any work.
        	  	seekbarImageResize.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
				    
				    @Override
				    public void onStopTrackingTouch(SeekBar seekBar) {}

				    @Override
				    public void onStartTrackingTouch(SeekBar seekBar) {}
				    
				    @Override
				    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				    	ImageToResize.setAdjustViewBounds(true);
				    	
				    	// In free mode, every WallpaperUtil size becomes the image size scaled by
				    	// progress. For example, a 2000x1500 image at progress 50 gives 1000x750
				    	// for both the display and android sizes.
				    	if (!forceWallpaperSize && !forceDisplaySize) {
							int maxHeight = (int) (imageToResize.getHeight() * (progress/100.0));
							int maxWidth = (int) (imageToResize.getWidth() * (progress/100.0));
							WallpaperUtil.displayWPHeight = maxHeight;
							WallpaperUtil.displayWPWidth = maxWidth;
							WallpaperUtil.androidWPHeight = maxHeight;
							WallpaperUtil.androidWPWidth = maxWidth;
							
							// While backgroundImage is false, the scaled size is also shown in the
							// edit fields, kept as the free-mode text and written to the orig
							// size.
							if (!backgroundImage) {
								CharSequence Height = String.valueOf(maxHeight);
								editManualScaleHeight.setText(Height);
								textDisplayHeight = Height;
								CharSequence Width = String.valueOf(maxWidth);
								editManualScaleWidth.setText(Width);
								textDisplayWidth = Width;
								WallpaperUtil.origWPHeight = maxHeight;
								WallpaperUtil.origWPWidth = maxWidth;
							}
				    	}
						
				    	// The view bounds apply progress to the display size again. In free mode
				    	// that size already includes progress, so the 1000x750 above at progress
				    	// 50 caps the view at 500x375. In forced mode the fixed size is scaled
				    	// once.
				    	ImageToResize.setMaxHeight((int) (WallpaperUtil.displayWPHeight * (progress/100.0)));
				    	ImageToResize.setMaxWidth((int) (WallpaperUtil.displayWPWidth * (progress/100.0)));
				    	// CENTER_INSIDE keeps the whole image inside the capped bounds without
				    	// cropping it.
				    	ImageToResize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
				    }
				});
        	  	
        	  	forceDisplaySizeCheckBox = (CheckBox) findViewById(R.id.forceDisplaySizeCheckBox);
        	  	forceWallpaperSizeCheckBox = (CheckBox) findViewById(R.id.forceWallpaperSizeCheckBox);
        	  	
        	  	// Checking this box forces the caller's original wallpaper size. All six
        	  	// WallpaperUtil fields are restored from the snapshot, the size is shown, and both
        	  	// edit fields are locked.
        	  	forceWallpaperSizeCheckBox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // Perform action on clicks, depending on whether it's now checked
						if (((CheckBox) v).isChecked()) {
							// setChecked does not fire the other box's OnClickListener, so its
							// flag is cleared here by hand.
							forceDisplaySizeCheckBox.setChecked(false);
							forceDisplaySize = false;
							forceWallpaperSize = true;
							// The layout background switches to the configured colour while a
							// forced size is active, and back to black when it is unchecked.
							rl.setBackgroundColor(StaticConfig.backGroundColor);
							WallpaperUtil.origWPWidth = origWPWidth;
							WallpaperUtil.origWPHeight = origWPHeight;
							WallpaperUtil.displayWPWidth = displayWPWidth;
	        	  			WallpaperUtil.displayWPHeight = displayWPHeight;
	        	  			WallpaperUtil.androidWPWidth = androidWPWidth;
	        	  			WallpaperUtil.androidWPHeight = androidWPHeight;
	    	  				
	        	  			CharSequence Height = String.valueOf(origWPHeight);
    						editManualScaleHeight.setText(Height);
    						editManualScaleHeight.setSelected(false);
    						CharSequence Width = String.valueOf(origWPWidth);
    						editManualScaleWidth.setText(Width);
    						editManualScaleWidth.setSelected(false);
    						
    						// Disabling and unfocusing the fields stops typed values from
    						// overriding the forced size; their key listeners only act on an Enter
    						// key that reaches them.
    						editManualScaleHeight.setEnabled(false);
    						editManualScaleWidth.setEnabled(false);
    						editManualScaleHeight.setFocusable(false);
    						editManualScaleWidth.setFocusable(false);
						} else {
							// Unchecking restores the last free-mode text. The WallpaperUtil sizes
							// keep the forced values until the seek bar or a typed entry changes
							// them.
							forceWallpaperSize = false;
							rl.setBackgroundColor(Color.BLACK);
    		    			editManualScaleWidth.setText(textDisplayWidth);
							editManualScaleHeight.setText(textDisplayHeight);
							editManualScaleHeight.setFocusable(true);
							editManualScaleWidth.setFocusable(true);
							editManualScaleWidth.setEnabled(true);
    						editManualScaleHeight.setEnabled(true);
    						// setFocusable(false) also cleared focus in touch mode, and
    						// setFocusable(true) does not restore it, so touch-mode focus has to
    						// be turned back on separately.
    						editManualScaleHeight.setFocusableInTouchMode(true);
    						editManualScaleWidth.setFocusableInTouchMode(true);
						}
					}
				});
        	  	
        	  	// Checking this box forces the display size: orig, display and android sizes all
        	  	// become the snapshot display width and height.
        	  	forceDisplaySizeCheckBox.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						 // Perform action on clicks, depending on whether it's now checked
						if (((CheckBox) v).isChecked()) {
							forceWallpaperSizeCheckBox.setChecked(false);
							forceWallpaperSize = false;
							forceDisplaySize = true;
							rl.setBackgroundColor(StaticConfig.backGroundColor);
							// Unlike the wallpaper box, orig and android here take the display
							// size rather than their own snapshot values.
							WallpaperUtil.origWPWidth = displayWPWidth;
							WallpaperUtil.origWPHeight = displayWPHeight;
							WallpaperUtil.displayWPWidth = displayWPWidth;
	        	  			WallpaperUtil.displayWPHeight = displayWPHeight;
	        	  			WallpaperUtil.androidWPWidth = displayWPWidth;
	        	  			WallpaperUtil.androidWPHeight = displayWPHeight;
	    	  				
	        	  			CharSequence Height = String.valueOf(displayWPHeight);
    						editManualScaleHeight.setText(Height);
    						editManualScaleHeight.setSelected(false);
    						CharSequence Width = String.valueOf(displayWPWidth);
    						editManualScaleWidth.setText(Width);
    						editManualScaleWidth.setSelected(false);
    						
    						editManualScaleHeight.setEnabled(false);
    						editManualScaleWidth.setEnabled(false);
    						editManualScaleHeight.setFocusable(false);
    						editManualScaleWidth.setFocusable(false);
						} else {
							forceDisplaySize = false;
							rl.setBackgroundColor(Color.BLACK);
    		    			editManualScaleWidth.setText(textDisplayWidth);
							editManualScaleHeight.setText(textDisplayHeight);
							editManualScaleHeight.setFocusable(true);
							editManualScaleWidth.setFocusable(true);
							editManualScaleWidth.setEnabled(true);
    						editManualScaleHeight.setEnabled(true);
    						editManualScaleHeight.setFocusableInTouchMode(true);
    						editManualScaleWidth.setFocusableInTouchMode(true);
						}
					}
				});

    		    // Only an Enter key-down is handled, and it is consumed by returning true. Every
    		    // other key returns false, so normal typing still reaches the field.
    		    editManualScaleWidth.setOnKeyListener(new OnKeyListener() {
    			    @Override
    			    public boolean onKey(View v, int keyCode, KeyEvent event) {
    			        // If the event is a key-down event on the "enter" button
    			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
    			        	// An empty field only shows a toast; no size changes.
    			        	if (TextUtils.isEmpty(editManualScaleWidth.getText())) {
    			        		Toast.makeText(thisActivity, getResources().getString(R.string.enterWidth), Toast.LENGTH_SHORT).show();
    			        	} else {
    			        		String typedWidth = editManualScaleWidth.getText().toString();
    			        		
    			        		// If parsing fails, the image's own width is used instead and
    			        		// written back to the field. For example, "abc" on a 2000-wide
    			        		// image resets the field to 2000.
    			        		int maxWidth = imageToResize.getWidth();
    			        		
    			        		try {
    			        			maxWidth = Integer.parseInt(typedWidth);
    			        		} catch (NumberFormatException e) {
    			        			CharSequence Width = String.valueOf(maxWidth);
    								editManualScaleWidth.setText(Width);
    								textDisplayWidth = Width;
    			        			Toast.makeText(thisActivity, getResources().getString(R.string.enterWidth), Toast.LENGTH_SHORT).show();
    			        		}
    			        		
    			        		// This is set again at the end together with the other five sizes.
    			        		WallpaperUtil.origWPWidth = maxWidth;

    			        		// Get proportional height and "maximise" view
    			        		double ITRheight = (double) imageToResize.getHeight() / imageToResize.getWidth() * maxWidth;
    			        		// Get viewable height and use it to get viewable width
    			        		double ITRmaxWidth = (double) WallpaperUtil.displayWPWidth / WallpaperUtil.displayWPHeight * ITRheight;
    			        		// Get viewable height
    			        		double ITRmaxHeight = (double) WallpaperUtil.displayWPHeight / WallpaperUtil.displayWPWidth * maxWidth;
    			        		// Display changed dimensions and set ImageView dimensions
    			        		CharSequence Height = String.valueOf((int) ITRheight);
    			      			// Worked example: a 2000x1500 image, a typed width of 1000 and a
    			      			// previous display size of 1080x1920. The height becomes
    			      			// 1500/2000*1000 = 750, the view's max width 1080/1920*750 = 421,
    			      			// and its max height 1920/1080*1000 = 1777. Values are truncated
    			      			// by the int casts.
    			      			editManualScaleHeight.setText(Height);
    			      			ImageToResize.setMaxWidth((int) ITRmaxWidth);
    		        			ImageToResize.setMaxHeight((int) ITRmaxHeight);
    		        			ImageToResize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    			        		// The view bounds above use the previous display size, so these
    			        		// fields must be overwritten only after that. All three size pairs
    			        		// then become the typed width and its proportional height.
    			        		WallpaperUtil.displayWPHeight = (int) ITRheight;
    			        		WallpaperUtil.displayWPWidth = maxWidth;
    			        		WallpaperUtil.androidWPHeight = (int) ITRheight;
		    			        WallpaperUtil.androidWPWidth = maxWidth;
				        		WallpaperUtil.origWPWidth = maxWidth;
		        				WallpaperUtil.origWPHeight = (int) ITRheight;
    			        	}
    			            return true;
    			        }
    			        return false;
    			    }
    			});

    		    // Mirror of the width listener. The typed height drives a proportional width, for
    		    // example 750 on a 2000x1500 image gives 2000/1500*750 = 1000.
    		    editManualScaleHeight.setOnKeyListener(new OnKeyListener() {
    			    @Override
    			    public boolean onKey(View v, int keyCode, KeyEvent event) {
    			        // If the event is a key-down event on the "enter" button
    			        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
    			        	if (TextUtils.isEmpty(editManualScaleHeight.getText())) {
    			        		Toast.makeText(thisActivity, getResources().getString(R.string.enterHeight), Toast.LENGTH_SHORT).show();	
    			        	} else {
    			        		String typedHeight = editManualScaleHeight.getText().toString();
    			        		
    			        		// If parsing fails, the field falls back to the image's own
    			        		// height, with a toast.
    			        		int maxHeight = imageToResize.getHeight();
    			        		
    			        		try {
    			        			maxHeight = Integer.parseInt(typedHeight);
    			        		} catch (NumberFormatException e) {
    			        			CharSequence Height = String.valueOf(maxHeight);
    								editManualScaleHeight.setText(Height);
    								textDisplayHeight = Height;
			        				Toast.makeText(thisActivity, getResources().getString(R.string.enterHeight), Toast.LENGTH_SHORT).show();
    			        		}
    			       
    			        		// Get proportional width and "maximise" view
    			        		double ITRwidth = (double) imageToResize.getWidth() / imageToResize.getHeight() * maxHeight;
    			        		// Get viewable height and use it to get viewable width
    			        		double ITRmaxWidth = (double) WallpaperUtil.displayWPWidth / WallpaperUtil.displayWPHeight * maxHeight;
    			        		// Get viewable height
    			        		double ITRmaxHeight = (double) WallpaperUtil.displayWPHeight / WallpaperUtil.displayWPWidth * ITRwidth;
    			        		// Display changed dimensions and set ImageView dimensions
    			        		CharSequence Width = String.valueOf((int) ITRwidth);
    			      			editManualScaleWidth.setText(Width);
    			      			ImageToResize.setMaxWidth((int) ITRmaxWidth);
    		        			ImageToResize.setMaxHeight((int) ITRmaxHeight);
    		        			ImageToResize.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

    			        		// As in the width listener, the view bounds were computed from the
    			        		// previous display size before these assignments replace it.
    			        		WallpaperUtil.displayWPHeight = maxHeight;
    			        		WallpaperUtil.displayWPWidth = (int) ITRwidth;
    			        		WallpaperUtil.androidWPHeight = maxHeight;
		    			        WallpaperUtil.androidWPWidth = (int) ITRwidth;
				        		WallpaperUtil.origWPWidth = (int) ITRwidth;
		        				WallpaperUtil.origWPHeight = maxHeight;
    			        	}
    			            return true;
    			        }
    			        return false;
    			    }
    			});
        	  	
        	  	// With a forced size, the user picks how to fit the image from the saveImage
        	  	// options. Otherwise the image is scaled and goes straight to the filename prompt.
        	  	// A null bitmap is reported with the out-of-memory message.
        	  	Button btnSaveImage = (Button) findViewById(R.id.btnSaveImage);
				btnSaveImage.setOnClickListener(new OnClickListener() {

		    		public void onClick(View v) {
		    			// Cleared so that the saveImage options ask for a filename instead of
		    			// sharing.
		    			shareSelected = false;
		    			
		    			// Check if "Force Display Size" is checked or Wallpaper Size checked
	    		    	if (forceWallpaperSize || forceDisplaySize) {
	    		    		// Check if the Activity is finishing
			    			if (!(thisActivity.isFinishing())) {
	        	    			// The dialog is only shown while the activity is not finishing,
	        	    			// because showing a dialog on a finishing activity can fail.
	        	    			Dialog saveImage = saveImage(thisActivity, imageToResizeUri);		            	    		
	        	    			saveImage.show();
			    			}	    			
	    		    	// Otherwise scale using the default options
	    		    	} else {
	    		    		Bitmap saveBitmap = ImageUtil.scale(thisActivity, imageToResizeUri, true);
	    		    		
	    		    		// Check if scaled image is valid
		        	    	if (saveBitmap != null) {
			        	    	// Check if the Activity is finishing
				    			if (!thisActivity.isFinishing()) {
					    			Dialog saveFilename = saveFilename(thisActivity, saveBitmap);        	    			
		            	    		saveFilename.show();
				    			}
			        	    // Image processing failed
		        	    	} else {
		        	    		Toast.makeText(thisActivity, getResources().getString(R.string.OutOfMemoryResize), Toast.LENGTH_SHORT).show();
		        	    	}
	    		    	}
		    		}
				});
				
				// Both branches scale the image the same way and pass it to shareFilename. Setting
				// shareSelected also makes finish() report RESULT_OK.
				Button btnShareImage = (Button) findViewById(R.id.btnShareImage);
				btnShareImage.setOnClickListener(new OnClickListener() {

		    		public void onClick(View v) {
		    			shareSelected = true;

		    			// Check if "Force Display Size" is checked or Wallpaper Size checked
	    		    	if (forceWallpaperSize || forceDisplaySize) {
	    		    		Bitmap saveBitmap = ImageUtil.scale(thisActivity, imageToResizeUri, true);
		    		    	
	    		    		// Check if scaled image is valid
		        			if (saveBitmap != null) {	    		
	        	    			shareFilename(thisActivity, saveBitmap);
		                	} else {
		                		Toast.makeText(thisActivity, getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
		                	}
	    		    	// Otherwise scale using the default options
	    		    	} else {
	    		    		Bitmap saveBitmap = ImageUtil.scale(thisActivity, imageToResizeUri, true);
	    		    		
	    		    		// Check if scaled image is valid
		        	    	if (saveBitmap != null) {
	        	    			shareFilename(thisActivity, saveBitmap);        	    			
		            	    		
		            	    } else {
								Toast.makeText(thisActivity, getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();
			        	    }
		            	}
	    		    }
				});
				
				
        }
          
        // Wired whether or not extras were present. The dialog starts from the stored
        // "listBackgroundColor" preference, or black, and receives the resize layout rl.
        Button btnColorPicker = (Button) findViewById(R.id.colorPicker);
        btnColorPicker.setOnClickListener(new OnClickListener() {
        	
            public void onClick(View v) {
            	
                int color = StaticConfig.preferences.getInt("listBackgroundColor", Color.BLACK);
                
                // Initialise the dialog with the stored colour (black by default)
                // Initialised with alpha slider visibility
                ColorPickerDialog dialog = new ColorPickerDialog(thisActivity, color, rl, false, false);
                // Turns on the alpha slider after construction, whatever the constructor flags
                // set.
                dialog.setAlphaSliderVisible(true);
                dialog.show();
            }
        });
        
        
        Button cancelSet = (Button) findViewById(R.id.btnCancel);
        
        cancelSet.setOnClickListener(new OnClickListener()  {
            
			@Override
			public void onClick(View v) {
				// finish() is overridden below to choose the result from the static flags, so
				// cancelling after a save or share still reports RESULT_OK.
				finish();
			}
		});
    }
    
    /**
     * Runs when this activity handles a configuration change itself instead of being recreated. It
     * takes the new screen size as the display size and refreshes the edit fields.
     */
    @Override
	public void onConfigurationChanged(Configuration newConfig)	{
    	super.onConfigurationChanged(newConfig);
    	
    	try {
        	WallpaperUtil.displayWPWidth = thisActivity.getResources().getDisplayMetrics().widthPixels;
    		WallpaperUtil.displayWPHeight = thisActivity.getResources().getDisplayMetrics().heightPixels;
    		// Only the android height follows the new screen height; androidWPWidth keeps its
    		// previous value.
    		WallpaperUtil.androidWPHeight = WallpaperUtil.displayWPHeight;
    		
    		// Free mode shows the last free-mode text. The wallpaper box shows the snapshot orig
    		// size, and the display box shows the new screen size rather than the snapshot.
    		CharSequence Height = textDisplayHeight;
    		CharSequence Width = textDisplayWidth;
    		
    		if (forceWallpaperSizeCheckBox.isChecked()) {
    			Height = String.valueOf(origWPHeight);
    			Width = String.valueOf(origWPWidth);
    		} else if (forceDisplaySizeCheckBox.isChecked()) {
    			Height = String.valueOf(WallpaperUtil.displayWPHeight);
    			Width = String.valueOf(WallpaperUtil.displayWPWidth);
    		} 
    		
    		editManualScaleHeight.setText(Height);
			editManualScaleWidth.setText(Width);
    	} catch (NullPointerException e) {
    		Log.e(DEBUG_TAG, "onConfigurationChanged : NullPointerException", e);
    	}
	}
        
    /**
     * The result depends on the flags. imageProcessed returns RESULT_OK with the imageUri string.
     * A saved file or a share returns RESULT_OK with no data. Anything else returns
     * RESULT_CANCELED.
     */
    @Override
    public void finish() {
    	
    	if (imageProcessed) {
    		Intent resultIntent = new Intent();
    		resultIntent.putExtra("imageUri", imageUri.toString());
    		setResult(Activity.RESULT_OK, resultIntent);
    	} else if (fileSaved || shareSelected) {
    		Intent resultIntent = new Intent();
    		setResult(Activity.RESULT_OK, resultIntent);
    	} else {
    		Intent resultIntent = new Intent();
    		setResult(Activity.RESULT_CANCELED, resultIntent);
    	}

    	// Reset the state flags
    	fileSaved = false;
    	// Both flags are static and would otherwise carry over to the next time this activity
    	// opens.
    	imageProcessed = false;
    	
    	super.finish();
    }
    
    /**
     * Backs activity.showDialog for the crop options. It builds a cancelable spinner whose message
     * depends on the id; other ids get a spinner with no message.
     */
    @Override
    protected ProgressDialog onCreateDialog(int id) {
    	ProgressDialog loadingDialog;
    	loadingDialog = new ProgressDialog(thisActivity);
    	loadingDialog.setIndeterminate(true);
    	loadingDialog.setCancelable(true);
    	if (id == StaticConfig.ID_DIALOG_SAVEIMAGE) {
    		loadingDialog.setMessage(getResources().getString(R.string.SAVEIMAGE_MSG));
    	} else if (id == StaticConfig.ID_DIALOG_CALL_CROP) {
    		loadingDialog.setMessage(getResources().getString(R.string.LOAD_CROP_MSG));
    	}
    	return loadingDialog;
    }

	/**
	 * Builds the save options dialog for pictureUri. Each non-crop option makes a bitmap, then shares
	 * it when shareSelected is set or else asks for a filename, and closes the dialog afterwards.
	 */
	public static Dialog saveImage(final Activity activity, final Uri pictureUri) {
	    
	    // The dialog belongs to the given activity; each option button below closes it after
	    // acting.
	    final Dialog dialog = new Dialog(activity);
	    
	    dialog.setContentView(R.layout.saveimage_dialog);
	    dialog.setTitle(activity.getResources().getString(R.string.SaveImage));
	    
	    // Saves the device's current wallpaper instead of pictureUri. Unlike the other options, it
	    // always asks for a filename and does not check shareSelected.
	    Button btnCurrentWallpaper = (Button) dialog.findViewById(R.id.btnCurrentWallpaper);
	    btnCurrentWallpaper.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		Bitmap saveBitmap = ImageUtil.getCurrentWallpaper(activity);
	    		
	    		// Check if the wallpaper we've retrieved is valid
	    		if (saveBitmap != null) {
		    		// Check if the Activity is finishing
	    			if (!thisActivity.isFinishing()) {
		    			Dialog saveFilename = saveFilename(activity, saveBitmap);         	    			
	            	    saveFilename.show();
	    			}
        	    } else {
        	    	Toast.makeText(activity, activity.getResources().getString(R.string.failedToGetCurrentWallpaper), Toast.LENGTH_SHORT).show();
        	    }
	    		
	    		// dismiss() throws IllegalArgumentException when the dialog's window is no longer
	    		// attached, for example after the activity went away, so the error is only logged.
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });
	    
	    // Each crop option shows the crop progress spinner through the activity's onCreateDialog,
	    // then runs the crop helper on a new thread with the "save" mode, and closes this dialog
	    // from that thread.
	    Button btnCropExact = (Button) dialog.findViewById(R.id.btnCropExact);
	    btnCropExact.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		// The spinner is shown on the UI thread before the worker starts, so it is visible
	    		// while the crop is prepared.
	    		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
	    	    
	    	    Thread background = new Thread(new Runnable() {
	    	 
	    	          public void run() {
	    	        	  
	    	        	  // Runs off the UI thread. The dialog is dismissed only after this call
	    	        	  // returns.
	    	        	  ImageUtil.cropExact(activity, pictureUri, "save");
	    	              
	    				  try {
			                  dialog.dismiss();
			    			} catch (IllegalArgumentException e) {
			    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
			    			}
	    				  
	    	          }
	    	    });
	    	 
	    	    background.start();
	    		
	        }
	    });
	    
	    // Same pattern as the exact crop, using the landscape crop helper.
	    Button btnCropLandscape = (Button) dialog.findViewById(R.id.btnCropLandscape);
	    btnCropLandscape.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    	   
	    		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
	    		
	    		Thread background = new Thread(new Runnable() {
	    	 
	    	          public void run() {
	    	        	  
	    	        	  ImageUtil.cropLandscape(activity, pictureUri, "save");

			            	try {
				                  dialog.dismiss();
				    			} catch (IllegalArgumentException e) {
				    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				    			}
	    				  
	    	          }
	    	    });
	    	 
	    	    background.start();

	        }
	    });
	    
	    // Same pattern as the exact crop, using the portrait crop helper.
	    Button btnCropPortrait = (Button) dialog.findViewById(R.id.btnCropPortrait);
	    btnCropPortrait.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
	    		
	    		Thread background = new Thread(new Runnable() {
	    	 
	    	          public void run() {
	    	        	  
	    	        	  ImageUtil.cropPortrait(activity, pictureUri, "save");

			            	try {
				                  dialog.dismiss();
				    			} catch (IllegalArgumentException e) {
				    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				    			}
	    				  
	    	          }
	    	    });
	    	 
	    	    background.start();
	    		
	        }
	    });
	    
	    // Same pattern as the exact crop, using the scaled crop helper.
	    Button btnCropScale = (Button) dialog.findViewById(R.id.btnCropScale);
	    btnCropScale.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		
	    		activity.showDialog(StaticConfig.ID_DIALOG_CALL_CROP);
	    		
	    		Thread background = new Thread(new Runnable() {
	    	 
	    	          public void run() {
	    	        	  
	    	        	  ImageUtil.cropScale(activity, pictureUri, "save");
	    	        	  
			            	try {
				                  dialog.dismiss();
				    			} catch (IllegalArgumentException e) {
				    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
				    			}
	    				  
	    	          }
	    	    });
	    	 
	    	    background.start();
	    		
	        }
	    });
	    
	    // The remaining options build a bitmap synchronously. A non-null result is shared or sent
	    // to the filename prompt depending on shareSelected, a null result shows the
	    // process-failure toast, and the dialog closes either way.
	    Button btnExact = (Button) dialog.findViewById(R.id.btnExact);
	    btnExact.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {
	    		// The exact-size bitmap is built from pictureUri on the UI thread before any
	    		// branch is taken.
	    		Bitmap saveBitmap = ImageUtil.exact(activity, pictureUri, true);
	    		
	    		// Check if exacted image is valid
	    		if (saveBitmap != null) {
	    			
	    			if (shareSelected) {
	    				shareFilename(activity, saveBitmap);
	    			} else {
			    		// Check if the Activity is finishing
		    			if (!thisActivity.isFinishing()) {
			    			Dialog saveFilename = saveFilename(activity, saveBitmap);     	
	    	    			saveFilename.show();
		    			}
	    			}
	        	} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();	    		
	    	    }
	    		
	    		// Close the save image dialog
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });
	    
	    // Same flow as the exact option, using ImageUtil.scale.
	    Button btnScale = (Button) dialog.findViewById(R.id.btnScale);
	    btnScale.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {

	    		Bitmap saveBitmap = ImageUtil.scale(activity, pictureUri, true);
	    		
	    		// Check if scaled image is valid
	    		if (saveBitmap != null) {	   
	    			
	    			if (shareSelected) {
	    				shareFilename(activity, saveBitmap);
	    			} else {
			    		// Check if the Activity is finishing
		    			if (!thisActivity.isFinishing()) {
			    			Dialog saveFilename = saveFilename(activity, saveBitmap);     	
			            	saveFilename.show();
		    			}
	    			}
	        	} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();	    		
	    	    }
	    		
	    		// Close the save image dialog
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });
	    
	    // Same flow as the exact option, using the landscape stretch.
	    Button btnStretchLandscape = (Button) dialog.findViewById(R.id.btnStretchLandscape);
	    btnStretchLandscape.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {

	    		Bitmap saveBitmap = ImageUtil.stretchLandscape(activity, pictureUri, true);
	    		
	    		// Check if stretched image is valid
	    		if (saveBitmap != null) {	   
	    			if (shareSelected) { 
	    				shareFilename(activity, saveBitmap);
		    		} else {
			    		// Check if the Activity is finishing
		    			if (!thisActivity.isFinishing()) {
			    			Dialog saveFilename = saveFilename(activity, saveBitmap);     	
			            	saveFilename.show();
		    			}
	    			}
	        	} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();	    		
	    	    }
	    		
	    		// Close the save image dialog
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });
	    
	    // Same flow as the exact option, using the portrait stretch.
	    Button btnStretchPortrait = (Button) dialog.findViewById(R.id.btnStretchPortrait);
	    btnStretchPortrait.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {

	    		Bitmap saveBitmap = ImageUtil.stretchPortrait(activity, pictureUri, true);
	    		
	    		// Check if stretched image is valid
	    		if (saveBitmap != null) {	   
	    			if (shareSelected) {
						shareFilename(activity, saveBitmap);
		    		} else {
			    		// Check if the Activity is finishing
		    			if (!thisActivity.isFinishing()) {
			    			Dialog saveFilename = saveFilename(activity, saveBitmap);     	
			            	saveFilename.show();
		    			}
	    			}
	        	} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();	    		
	    	    }
	    		
	    		// Close the save image dialog
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });
	    
	    // Same flow as the exact option, using a solid-colour bitmap made by ImageUtil.solidColor.
	    Button btnSolidColor = (Button) dialog.findViewById(R.id.btnSolidColor);
	    btnSolidColor.setOnClickListener(new OnClickListener() {
	    	public void onClick(View v) {

	    		// Solid colour does not use pictureUri.
	    		Bitmap saveBitmap = ImageUtil.solidColor(activity);
	    		
	    		// Check if solid colour image is valid
	    		if (saveBitmap != null) {	
	    			if (shareSelected) {
	    				shareFilename(activity, saveBitmap);
	    			} else {
			    		// Check if the Activity is finishing
		    			if (!thisActivity.isFinishing()) {
			    			Dialog saveFilename = saveFilename(activity, saveBitmap);     	
			            	saveFilename.show();
		    			}
	    			}
	        	} else {
					Toast.makeText(activity, activity.getResources().getString(R.string.imageProcessFail), Toast.LENGTH_SHORT).show();	    		
	    	    }
	    		
	    		// Close the save image dialog
	    		try {
	    			dialog.dismiss();
	    		} catch (IllegalArgumentException e) {
	    			Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
	    		}
	        }
	    });

	    // The caller must show the returned dialog; only the option listeners are attached here.
	    return dialog;
	}
		
	/**
	 * Builds the filename prompt for a bitmap. Save starts TaskSaveImage with the typed name and
	 * closes the prompt, while Cancel only closes it. The caller shows the returned dialog.
	 */
	public static Dialog saveFilename(final Activity activity, final Bitmap bitmap) {
		
		final Dialog dialog = new Dialog(activity);
		
	    dialog.setContentView(R.layout.inputname_dialog);
	    dialog.setTitle(activity.getResources().getString(R.string.Filename));
	    
	    final EditText textFilename = (EditText) dialog.findViewById(R.id.inputNameEditText);        	       	
		Button btnFilenameSave = (Button) dialog.findViewById(R.id.btnSave);
		btnFilenameSave.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				
				// An empty name keeps the prompt open and shows a toast.
				if (TextUtils.isEmpty(textFilename.getText())) {
    				Toast.makeText(activity, activity.getResources().getString(R.string.enterFilename), Toast.LENGTH_SHORT).show();
    			} else {
            		String input = textFilename.getText().toString();
           				  
					// Set up and run TaskSaveImage; fileSaved is taken from it once the save has
					// finished.
					final TaskSaveImage taskSaveImage = new TaskSaveImage(activity, bitmap, input) {
						// fileSaved is updated only when the task completes, so finish() reports
						// RESULT_OK for a save only if the save finished before the activity
						// closed.
						@Override
						protected void onPostExecute(String error) {
							super.onPostExecute(error);
							fileSaved = isFileSaved();
						}
					};
					
				    // From Honeycomb on, execute() runs tasks one at a time, so the thread pool
				    // executor is named explicitly to let the save run in parallel. Older versions
				    // use plain execute().
				    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				    	taskSaveImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					} else {
						taskSaveImage.execute();
					}
					
					// The prompt closes as soon as the task starts; the save carries on in the
					// background.
					try {
		                  dialog.dismiss();
		    			} catch (IllegalArgumentException e) {
		    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
		    			}
				}
			}
		});
		
		Button btnFilenameCancel = (Button) dialog.findViewById(R.id.btnCancel);
		btnFilenameCancel.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				try {
                  // Cancel discards the bitmap without saving and leaves fileSaved as it was.
                  dialog.dismiss();
    			} catch (IllegalArgumentException e) {
    				Log.e(DEBUG_TAG, "dialog.dismiss : IllegalArgumentException");
    			}
			}
		});

	    return dialog;
	}
	
	/**
	 * Starts a share task for the bitmap and returns at once; it shows no dialog and changes no
	 * flag.
	 */
	public static void shareFilename(final Activity activity, final Bitmap bitmap) {
		
		// Set up and run TaskShareImage
		final TaskShareImage taskShareImage = new TaskShareImage(activity, bitmap);
		
	    // Uses the same executor choice as the save task, for the same reason.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    	taskShareImage.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			taskShareImage.execute();
		}
	}
	
	/**
	 * Only StaticConfig.REQUEST_CROP_IMAGE is handled; other request codes and result codes are
	 * ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{	
	    if (resultCode == RESULT_CANCELED) 
	    {
	        switch (requestCode) 
	        {	  

	        case StaticConfig.REQUEST_CROP_IMAGE:
	        	// A cancelled crop shows a toast and closes the activity without changing
	        	// fileSaved.
	        	Toast.makeText(getApplicationContext(), getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
	            finish();
	            break;	                        
			}		
	    }
	    else if (resultCode == RESULT_OK)
	    {
	        switch (requestCode) 
	        {
	        case StaticConfig.REQUEST_CROP_IMAGE:
	       		// A completed crop counts as a saved file, so finish() returns RESULT_OK.
	       		fileSaved = true;    
	            finish();
	            break;
	        }
	    }
	} 
	

	// Menu code
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true makes the inflated resize menu visible.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.resize_menu, menu);
        return true;
    }

    /**
     * The bit-depth and force-size items open their dialogs and are marked handled; other items go
     * to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	boolean return_value = false;
        switch (item.getItemId()) {
        case R.id.bitdepth:
			// Dialogs are only shown while the activity is not finishing.
			if (!thisActivity.isFinishing()) {
		    	AlertDialog setBitDepth = createSetBitDepthDialog(thisActivity);		            	    		
		    	setBitDepth.show();
			}
			return_value = true;
	        break;
        case R.id.forceSize:
			if (!thisActivity.isFinishing()) {
				AlertDialog forceSize = createForceSizeDialog(thisActivity);        	    			
				forceSize.show();
			}
			return_value = true;
	        break;
	      default:
	      	return_value = super.onOptionsItemSelected(item);
	      	break;
	    }
	    return return_value;
    }

	/**
	 * Offers three bit-depth labels. Choosing 8-bit or 16-bit sets StaticConfig.highDef to false,
	 * and choosing 32-bit sets it to true.
	 */
	private static AlertDialog createSetBitDepthDialog(final Activity activity) {
		
		final CharSequence[] items = {
				activity.getResources().getString(R.string.Bit8),
				activity.getResources().getString(R.string.Bit16),
				activity.getResources().getString(R.string.Bit32)
				};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.ImageQuality));
		builder.setIcon(R.drawable.icon);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// Each label is compared against a freshly loaded resource string to find which
				// item was chosen.
				if (items[item] == activity.getResources().getString(R.string.Bit8)) {
					StaticConfig.highDef = false;
				} else if (items[item] == activity.getResources().getString(R.string.Bit16)) {
					StaticConfig.highDef = false;
			    } else if (items[item] == activity.getResources().getString(R.string.Bit32)) {
			    	StaticConfig.highDef = true;
			    }
			}
		});
		return builder.create();
	}

	/**
	 * Offers four square preset sizes. Each choice writes its side length to all six WallpaperUtil
	 * size fields and shows it in both edit fields. The force flags and check boxes are left
	 * unchanged.
	 */
	private static AlertDialog createForceSizeDialog(final Activity activity) {
		
		final CharSequence[] items = {
				activity.getResources().getString(R.string.Size65x65),
				activity.getResources().getString(R.string.Size96x96),
				activity.getResources().getString(R.string.Size150x150),
				activity.getResources().getString(R.string.Size180x180)
				};
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(activity.getResources().getString(R.string.ForceSize));
		builder.setIcon(R.drawable.icon);
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {           	
				// For example, choosing the 96x96 entry sets orig, display and android sizes all
				// to 96 by 96.
				if (items[item] == activity.getResources().getString(R.string.Size65x65)) {
					WallpaperUtil.origWPWidth = 65;
					WallpaperUtil.origWPHeight = 65;
					WallpaperUtil.displayWPWidth = 65;
					WallpaperUtil.displayWPHeight = 65;
					WallpaperUtil.androidWPWidth = 65;
					WallpaperUtil.androidWPHeight = 65;
					
					// The static edit field references let this static dialog update the fields
					// shown on screen.
					CharSequence Height = String.valueOf(WallpaperUtil.origWPHeight);
					editManualScaleHeight.setText(Height);
					CharSequence Width = String.valueOf(WallpaperUtil.origWPWidth);
					editManualScaleWidth.setText(Width);
				} else if (items[item] == activity.getResources().getString(R.string.Size96x96)) {
					WallpaperUtil.origWPWidth = 96;
					WallpaperUtil.origWPHeight = 96;
					WallpaperUtil.displayWPWidth = 96;
					WallpaperUtil.displayWPHeight = 96;
					WallpaperUtil.androidWPWidth = 96;
					WallpaperUtil.androidWPHeight = 96;
					
					CharSequence Height = String.valueOf(WallpaperUtil.origWPHeight);
					editManualScaleHeight.setText(Height);
					CharSequence Width = String.valueOf(WallpaperUtil.origWPWidth);
					editManualScaleWidth.setText(Width);
		      	} else if (items[item] == activity.getResources().getString(R.string.Size150x150)) {
		  			WallpaperUtil.origWPWidth = 150;
					WallpaperUtil.origWPHeight = 150;
					WallpaperUtil.displayWPWidth = 150;
					WallpaperUtil.displayWPHeight = 150;
					WallpaperUtil.androidWPWidth = 150;
					WallpaperUtil.androidWPHeight = 150;
					
					CharSequence Height = String.valueOf(WallpaperUtil.origWPHeight);
					editManualScaleHeight.setText(Height);
					CharSequence Width = String.valueOf(WallpaperUtil.origWPWidth);
					editManualScaleWidth.setText(Width);    			      		
		    	} else if (items[item] == activity.getResources().getString(R.string.Size180x180)) {
		    		WallpaperUtil.origWPWidth = 180;
					WallpaperUtil.origWPHeight = 180;
					WallpaperUtil.displayWPWidth = 180;
					WallpaperUtil.displayWPHeight = 180;
					WallpaperUtil.androidWPWidth = 180;
					WallpaperUtil.androidWPHeight = 180;
					
					CharSequence Height = String.valueOf(WallpaperUtil.origWPHeight);
					editManualScaleHeight.setText(Height);
					CharSequence Width = String.valueOf(WallpaperUtil.origWPWidth);
					editManualScaleWidth.setText(Width);
		      	}
			}
		});
		// The caller shows the returned dialog; tapping an item closes it.
		return builder.create();
	}
}
