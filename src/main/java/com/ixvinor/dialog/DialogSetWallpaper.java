/*
 * Builds the dialog for choosing how the current image becomes the wallpaper. Two checkboxes act
 * as a one-of-two choice that writes the static WallpaperUtil.noScroll flag; the initial choice
 * comes from StaticConfig.defaultSetWallpaperOption. Each mode button passes its WallpaperUtil
 * constant to ActivityImageViewer.startActivitySetWallpaperIntent and then dismisses, so the flag
 * holds the last checkbox choice when a button starts the launch. In lock-screen mode the
 * solid-colour button sets the bitmap directly, and the scroll choice and landscape buttons are
 * hidden.
 */
package com.ixvinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.ActivityImageViewer;
import com.ixvinor.wallpaperwizardriipro.R;

public class DialogSetWallpaper extends Dialog {

	private static final String DEBUG_TAG = DialogSetWallpaper.class.getSimpleName();

	public DialogSetWallpaper(final Activity activity) {
		super(activity);

		setContentView(R.layout.dialog_set_wallpaper); 
		setTitle(activity.getResources().getString(R.string.SetWallpaper));

		WallpaperUtil.noScroll = false;
		final CheckBox checkBoxNoScroll = (CheckBox)findViewById(R.id.checkBoxNoScroll);
		final CheckBox checkBoxScroll = (CheckBox)findViewById(R.id.checkBoxScroll);
		// Whichever box is checked is made unclickable, so the user cannot uncheck it and exactly
		// one stays selected; a click therefore only ever arrives on the unchecked box, which
		// becomes checked. If the home app is found incompatible and the
		// "homeappcompatibilitydialog" preference is still false, the choice is handed to
		// DialogCheckHomeApp with both boxes. On that path this handler leaves noScroll and the
		// clickable states unchanged.
		checkBoxNoScroll.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if( ((CheckBox) v).isChecked() ) {
					ResolveInfo res = WallpaperUtil.getHomeApp(activity);
					// When no home app resolves, the compatibility check is skipped and no-scroll
					// is applied exactly as for a compatible app.
					if( res!=null ){
						if ( !WallpaperUtil.isCompatable(res) && !StaticConfig.preferences.getBoolean("homeappcompatibilitydialog", false) ) {
							DialogCheckHomeApp dialogCHA = new DialogCheckHomeApp(activity, checkBoxNoScroll, checkBoxScroll);
							dialogCHA.show();							
						} else {
							checkBoxScroll.setChecked(false);
							checkBoxNoScroll.setClickable(false);
							checkBoxScroll.setClickable(true);
							WallpaperUtil.noScroll = true;							
						}
					} else {
						checkBoxScroll.setChecked(false);
						checkBoxNoScroll.setClickable(false);
						checkBoxScroll.setClickable(true);
						WallpaperUtil.noScroll = true;							
					}
				}  
			}
		});		 
		// Mirrors the no-scroll handler but with no compatibility check: switching back to
		// scrolling is always allowed.
		checkBoxScroll.setOnClickListener(new View.OnClickListener() {	
			public void onClick(View v) {
				if( ((CheckBox) v).isChecked() ) {
					checkBoxNoScroll.setChecked(false);
					checkBoxNoScroll.setClickable(true);
					checkBoxScroll.setClickable(false);
					WallpaperUtil.noScroll = false;
				}
			}
		});
		// Only the Scroll and Reset strings select scrolling; any other value, including one
		// matching neither, selects no-scroll. For example, a default equal to the Reset string
		// leaves Scroll checked, locked and noScroll false.
		if( StaticConfig.defaultSetWallpaperOption.equals(activity.getResources().getString(R.string.Scroll)) ||
			StaticConfig.defaultSetWallpaperOption.equals(activity.getResources().getString(R.string.Reset))) {
			checkBoxScroll.setChecked(true);
			checkBoxScroll.setClickable(false);
			WallpaperUtil.noScroll = false;
		} else {
			checkBoxNoScroll.setChecked(true);
			checkBoxNoScroll.setClickable(false);
			WallpaperUtil.noScroll = true;
		}

		final Button btnCropExact = (Button)findViewById(R.id.btnCropExact);
		btnCropExact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.CROP_EXACT, activity);
				// The launch runs before the dismiss, so an IllegalArgumentException from
				// dismissing is only logged and does not stop the wallpaper activity. Unlike the
				// Exact, Scale and Stretch buttons, an exception from the launch itself is not
				// caught here.
				try{
					DialogSetWallpaper.this.dismiss();
				} catch(IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		final Button btnCropLandscape = (Button)findViewById(R.id.btnCropLandscape);
		btnCropLandscape.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.CROP_LANDSCAPE, activity);
				try{
					DialogSetWallpaper.this.dismiss();
				} catch(IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		final Button btnCropPortrait = (Button)findViewById(R.id.btnCropPortrait);
		btnCropPortrait.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.CROP_PORTRAIT, activity);
				try{
					DialogSetWallpaper.this.dismiss();
				} catch(IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		final Button btnCropScale = (Button)findViewById(R.id.btnCropScale);
		btnCropScale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.CROP_SCALE, activity);
				try{
					DialogSetWallpaper.this.dismiss();
				} catch(IllegalArgumentException e) {
					Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
				}
			}
		});

		final Button btnExact = (Button)findViewById(R.id.btnExact);
		btnExact.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A failed launch jumps past the dismiss, so the dialog stays open and the error
				// is only logged. The catch order goes from most to least specific, since a
				// broader type listed earlier would make the later handlers unreachable.
				try{
					ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.EXACT, activity);
					try{
						DialogSetWallpaper.this.dismiss();
					} catch(IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
					}
				} catch(android.content.ActivityNotFoundException e) {
					Log.e(DEBUG_TAG, "Exact : ActivityNotFoundException", e);
				} catch(java.lang.NullPointerException e) {
					Log.e(DEBUG_TAG, "Exact : NullPointerException", e);
				} catch(java.lang.RuntimeException e) {
					Log.e(DEBUG_TAG, "Exact : RuntimeException", e);
				} catch(Exception e) {
					Log.e(DEBUG_TAG, "Exact : Exception", e);
				} 
			}
		});

		final Button btnScale = (Button)findViewById(R.id.btnScale);
		btnScale.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.SCALE, activity);
					try{
						DialogSetWallpaper.this.dismiss();
					} catch(IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
					}
				} catch(android.content.ActivityNotFoundException e) {
					Log.e(DEBUG_TAG, "Scale : ActivityNotFoundException", e);
				} catch(java.lang.NullPointerException e) {
					Log.e(DEBUG_TAG, "Scale : NullPointerException", e);
				} catch(java.lang.RuntimeException e) {
					Log.e(DEBUG_TAG, "Scale : RuntimeException", e);
				} catch(Exception e) {
					Log.e(DEBUG_TAG, "Scale : Exception", e);
				} 
			}
		});

		final Button btnStretchLandscape = (Button)findViewById(R.id.btnStretchLandscape);
		btnStretchLandscape.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.STRETCH_LANDSCAPE, activity);
					try{
						DialogSetWallpaper.this.dismiss();
					} catch(IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
					}
				} catch(android.content.ActivityNotFoundException e) {
					Log.e(DEBUG_TAG, "Stretch Landscape : ActivityNotFoundException", e);
				} catch(java.lang.NullPointerException e) {
					Log.e(DEBUG_TAG, "Stretch Landscape : NullPointerException", e);
				} catch(java.lang.RuntimeException e) {
					Log.e(DEBUG_TAG, "Stretch Landscape : RuntimeException", e);
				} catch(Exception e) {
					Log.e(DEBUG_TAG, "Stretch Landscape : Exception", e);
				} 
			}
		});

		// btnStretchPortrait sends code 10.
		final Button btnStretchPortrait = (Button)findViewById(R.id.btnStretchPortrait);
		btnStretchPortrait.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try{
					ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.STRETCH_PORTRAIT, activity);
					try{
						DialogSetWallpaper.this.dismiss();
					} catch(IllegalArgumentException e) {
						Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
					}
				} catch(android.content.ActivityNotFoundException e) {
					Log.e(DEBUG_TAG, "Stretch Portrait : ActivityNotFoundException", e);
				} catch(java.lang.NullPointerException e) {
					Log.e(DEBUG_TAG, "Stretch Portrait : NullPointerException", e);
				} catch(java.lang.RuntimeException e) {
					Log.e(DEBUG_TAG, "Stretch Portrait : RuntimeException", e);
				} catch(Exception e) {
					Log.e(DEBUG_TAG, "Stretch Portrait : Exception", e);
				} 
			}
		});

		final Button btnSolidColor = (Button)findViewById(R.id.btnSolidColor);
		btnSolidColor.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				try {					
					// A null bitmap falls through every branch: nothing is set and the dialog
					// stays open.
					Bitmap bitmap = ImageUtil.solidColor(activity);
					if( bitmap!=null ) {
						// In lock-screen mode the bitmap is applied directly with no activity
						// started. Otherwise only the SOLID_COLOR constant is launched, and the
						// bitmap built here is not passed on.
						if( StaticConfig.doLockScreen ) {
							WallpaperUtil.setLockscreen(activity, bitmap);
							try{
								DialogSetWallpaper.this.dismiss();
							} catch(IllegalArgumentException e) {
								Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
							}
						} else {
							ActivityImageViewer.startActivitySetWallpaperIntent(WallpaperUtil.SOLID_COLOR, activity);
							try{
								DialogSetWallpaper.this.dismiss();
							} catch(IllegalArgumentException e) {
								Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
							}
						}
					} 
				} catch(android.content.ActivityNotFoundException e) {
					Log.e(DEBUG_TAG, "DialogSetWallpaper : ActivityNotFoundException", e);
				} catch(java.lang.NullPointerException e) {
					Log.e(DEBUG_TAG, "DialogSetWallpaper : NullPointerException", e);
				} catch(java.lang.RuntimeException e) {
					Log.e(DEBUG_TAG, "DialogSetWallpaper : RuntimeException", e);
				} catch(Exception e) {
					Log.e(DEBUG_TAG, "DialogSetWallpaper : Exception", e);
				}
			}
		});	

		// The default-option block above has already set noScroll, so hiding the checkboxes only
		// removes the user's chance to change it.
		if( StaticConfig.doLockScreen ) {
			checkBoxNoScroll.setVisibility(View.GONE);
			checkBoxScroll.setVisibility(View.GONE);
			btnStretchLandscape.setVisibility(View.GONE);
			btnCropLandscape.setVisibility(View.GONE);
		} else {
			checkBoxNoScroll.setVisibility(View.VISIBLE);
			checkBoxScroll.setVisibility(View.VISIBLE);
			btnStretchLandscape.setVisibility(View.VISIBLE);
			btnCropLandscape.setVisibility(View.VISIBLE);
		}
	}
}
