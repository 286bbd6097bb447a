/*
 * Builds a dialog that shows the icon and label of the current home app and lets the user choose
 * whether wallpaper scrolling is used. The constructor fills the layout and resolves the home
 * app's package through WallpaperUtil.getHomeApp and the PackageManager; if that lookup fails, the
 * icon and name views are left as the layout defines them. Continue sets WallpaperUtil.noScroll to
 * true and Cancel sets it to false. Each of them also flips the two caller-supplied checkboxes
 * when both are non-null, then dismisses the dialog. A "never again" checkbox writes its state to
 * the homeappcompatibilitydialog preference on every click, and two more buttons open store
 * searches.
 */
package com.ixvinor.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.R;

public class DialogCheckHomeApp extends Dialog {
	
	private static final String DEBUG_TAG = DialogCheckHomeApp.class.getSimpleName();		
	public static boolean noScroll = false;

	public DialogCheckHomeApp(final Activity activity, final CheckBox noScrollCB, final CheckBox scrollCB) {
		super(activity);
		final PackageManager pm = activity.getPackageManager();
	   	// Check if scrolling is possible with current home app
    	setContentView(R.layout.homeappcheck_dialog);
    	setTitle(activity.getResources().getString(R.string.HomeAppCompatibilityConcern));
    	final TextView tvHomeAppName = (TextView) findViewById(R.id.homeAppNameTextView);
    	final ImageView iv = (ImageView) findViewById(R.id.homeappImageView);
    	final CheckBox neverAgainCheckBoxScroll = (CheckBox) findViewById(R.id.neverAgainCheckBoxScroll);

    	try {
    		// If getHomeApp yields null, reading activityInfo throws the NullPointerException
    		// caught below, so the dialog still opens with the default icon and name.
    		final Drawable iconDrawable = pm.getApplicationIcon(WallpaperUtil.getHomeApp(activity).activityInfo.packageName);
    		final String appName = pm.getApplicationLabel(pm.getApplicationInfo(WallpaperUtil.getHomeApp(activity).activityInfo.packageName, PackageManager.GET_META_DATA)).toString();
			iv.setImageDrawable(iconDrawable);
			tvHomeAppName.setText(appName);
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(DEBUG_TAG, "checkHomAppDialog : NameNotFoundException", e);
		} catch (NullPointerException e) {
			Log.e(DEBUG_TAG, "checkHomAppDialog : NullPointerException", e);
		}
    	
       	neverAgainCheckBoxScroll.setOnClickListener(new View.OnClickListener() {
       	
    		@Override
    		public void onClick(View v) {
    			// By the time onClick runs, the checkbox has already toggled, so isChecked is the
    			// new state; commit writes the preference synchronously before the handler
    			// returns.
    			if (((CheckBox) v).isChecked()) {
    	    		SharedPreferences.Editor editor = StaticConfig.preferences.edit();
    	        	editor.putBoolean("homeappcompatibilitydialog", true);
    	        	editor.commit();
    			} else {
    	    		SharedPreferences.Editor editor = StaticConfig.preferences.edit();
    	    		editor.putBoolean("homeappcompatibilitydialog", false);
    	    		editor.commit();
    			}	
    		}
    	}); 
       	
    	final Button btnContinueSet = (Button) findViewById(R.id.btnContinueSet);
    	btnContinueSet.setOnClickListener(new View.OnClickListener() {
    		
	    	@Override
	    	public void onClick(View v) {
	    		WallpaperUtil.noScroll = true;
	    		// Accepting means no scrolling: the scroll box is cleared, the no-scroll box is
	    		// locked so it cannot be unticked, and the scroll box becomes clickable again. The
	    		// checkboxes are touched only when the caller passed both.
	    		if ((noScrollCB != null) && (scrollCB != null)) {
	    			scrollCB.setChecked(false);	
	    			noScrollCB.setClickable(false);
	    			scrollCB.setClickable(true);
	    		}

	    		// A failing dismiss is only logged, so the click handler never propagates the
	    		// exception.
	    		try {
	    			DialogCheckHomeApp.this.dismiss();
	    		} catch (IllegalArgumentException e2) {
	    			Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
	    		}
	    	}
	    });
    	
    	final Button btnCancelSet = (Button) findViewById(R.id.btnCancelSet);
    	btnCancelSet.setOnClickListener(new View.OnClickListener() {
    		
	    	@Override
	    	public void onClick(View v) {
	    		// Cancel mirrors Continue: the no-scroll box is cleared and made clickable, the
	    		// scroll box is locked, and the static flag is set back to false.
	    		if ((noScrollCB != null) && (scrollCB != null)) {
	    			noScrollCB.setChecked(false);
	    			noScrollCB.setClickable(true);
	    			scrollCB.setClickable(false);
	    		}
	    		WallpaperUtil.noScroll = false;
	    		
	    		
	    		try {
	    			DialogCheckHomeApp.this.dismiss();
	    		} catch (IllegalArgumentException e2) {
	    			Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
	    		}
	    	}
	    });
    	
    	final Button btnADW = (Button) findViewById(R.id.btnADW);
    	btnADW.setOnClickListener(new View.OnClickListener() {
    		
	    	@Override
	    	public void onClick(View v) {
	    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=ADW.Launcher")));
	    	}
	    });
	    
    	final Button btnLauncherPro = (Button) findViewById(R.id.btnLauncherPro);
    	btnLauncherPro.setOnClickListener(new View.OnClickListener() {
    		
	    	@Override
	    	public void onClick(View v) {
	    		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=LauncherPro")));
	    	}
	    });   
	}
}
