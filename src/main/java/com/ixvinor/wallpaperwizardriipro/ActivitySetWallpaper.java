/*
 * Applies a wallpaper from the intent's data URI. onCreate copies the image sizes and preference
 * values from the extras into static fields of WallpaperUtil, StaticConfig and Log, then calls the
 * WallpaperUtil method picked by setWallpaperType. finish reports RESULT_OK when the static
 * wallpaperSet flag is true and RESULT_CANCELED otherwise, then resets that flag and doLockScreen.
 * When a crop step returns to this activity, onActivityResult marks the wallpaper as set and
 * finishes. A Cancel button can end the activity at any time.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

/**
 * Sets the wallpaper given in the intent data, using the settings passed in the extras.
 *
 *    on exit setResult returns:
 *    RESULT_OK once the wallpaper is set, otherwise RESULT_CANCELED
 */
public class ActivitySetWallpaper extends Activity
{
    private static final String DEBUG_TAG = ActivitySetWallpaper.class.getSimpleName();
    
    private Activity thisActivity = null;
    
    /**
     * Read only by finish to choose the result code; set true after a successful crop here and
     * reset to false in every finish, so each launch starts from false.
     */
    public static boolean wallpaperSet = false;
    
    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);  
        thisActivity = this;
        
        AppLocale.getInstance(thisActivity).setDefaultLocale();
        
        //Set preference values
        Preferences.getPrefs(thisActivity);
            
        if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
        }
        
        // FEATURE_NO_TITLE must be requested before setContentView, while the fullscreen flag is
        // added after it.
        if (StaticConfig.fullScreen)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        
        setContentView(R.layout.setwallpaperactivity);
        
        if (StaticConfig.fullScreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        
        // Without extras no wallpaper work starts; the layout with its Cancel button is still
        // shown.
        if (extras != null)
        {
            //Required values
            WallpaperUtil.wallpaperUri = intent.getData();
            // Missing keys give Bundle defaults: 0 for getInt, false for getBoolean and null for
            // getString, so a caller must send every one of these values.
            WallpaperUtil.origWPWidth = extras.getInt("origWPWidth");
            WallpaperUtil.origWPHeight = extras.getInt("origWPHeight");
            WallpaperUtil.displayWPWidth = extras.getInt("displayWPWidth");
            WallpaperUtil.displayWPHeight = extras.getInt("displayWPHeight");
            WallpaperUtil.androidWPWidth = extras.getInt("androidWPWidth");
            WallpaperUtil.androidWPHeight = extras.getInt("androidWPHeight");
            StaticConfig.ivHeight = extras.getInt("ivHeight");
            
            //Preference values
            StaticConfig.backGroundColor = extras.getInt("bgColor");
            StaticConfig.imageSize = extras.getInt("imageSize");
            StaticConfig.highDef = extras.getBoolean("highDef");
            StaticConfig.doWallpaperHist = extras.getBoolean("wallpaperHistory");
            StaticConfig.wallpaperHistoryCount = extras.getInt("wallpaperHistoryCount");
            StaticConfig.doLockScreen = extras.getBoolean("Lockscreen");
            WallpaperUtil.noScroll = extras.getBoolean("NoScroll");
            StaticConfig.cachePath = extras.getString("cachePath");
            
            // Picks which WallpaperUtil method the switch below calls.
            WallpaperUtil.wallpaperType = extras.getInt("setWallpaperType");
            
            // Debug logging is switched by the caller on each launch.
            Log.debug = extras.getBoolean("debug");
            
            // Each case passes this activity and the data URI to one WallpaperUtil method; an
            // unknown type finishes at once, which reports RESULT_CANCELED unless wallpaperSet is
            // already true.
            switch (WallpaperUtil.wallpaperType)
            {
                case (WallpaperUtil.EXACT) :
                {   
                    WallpaperUtil.exact(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.SCALE) :
                {
                    WallpaperUtil.scale(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.STRETCH_LANDSCAPE) :
                {   
                    WallpaperUtil.stretchLandscape(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.STRETCH_PORTRAIT) :
                {
                    WallpaperUtil.stretchPortrait(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.CROP_LANDSCAPE) :
                {
                    WallpaperUtil.cropLandscape(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.CROP_PORTRAIT) :
                {
                    WallpaperUtil.cropPortrait(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.CROP_SCALE) :
                {
                    WallpaperUtil.cropScale(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.CROP_EXACT) :
                {
                    WallpaperUtil.cropExact(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                case (WallpaperUtil.SOLID_COLOR):
                {
                    WallpaperUtil.solidColor(thisActivity, WallpaperUtil.wallpaperUri);
                    break;
                }
                default:
                {   
                    finish();
                    break;
                }
            }
        }
        
        // Cancel goes through finish, so its result also depends on wallpaperSet.
        Button cancelSet = (Button)findViewById(R.id.cancelSetWallpaper);
        cancelSet.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
    
    @Override
    public void finish()
    {
        // The result code follows the static flag: true gives RESULT_OK with an empty intent,
        // otherwise RESULT_CANCELED.
        if (wallpaperSet)
        {
            try
            {
                Intent resultIntent = new Intent();
                setResult(Activity.RESULT_OK, resultIntent); 
            }
            catch (java.lang.ClassCastException e)
            {
                Log.e(DEBUG_TAG, "finish : ClassCastException", e);
            }
        }
        else
        {
            Intent resultIntent = new Intent();
            setResult(Activity.RESULT_CANCELED, resultIntent); 
        }
        // Both static values are reset here so the next launch does not inherit a lock screen
        // request or a set flag.
        StaticConfig.doLockScreen = false;
        wallpaperSet = false;
        
        super.finish();
    }

    @Override
    protected ProgressDialog onCreateDialog(int dialogId)
    {
        // Both known dialogs are indeterminate and cancelable; an unknown id still gets a dialog,
        // with no message.
        ProgressDialog loadingDialog = new ProgressDialog(thisActivity);
        
        loadingDialog.setIndeterminate(true);
        loadingDialog.setCancelable(true);
        
        if (dialogId == StaticConfig.ID_DIALOG_SETWALLPAPER)
        {
            loadingDialog.setMessage(thisActivity.getString(R.string.wallpaper));
        }
        else if (dialogId == StaticConfig.ID_DIALOG_CALL_CROP)
        {
            loadingDialog.setMessage(this.getResources().getString(R.string.LOAD_CROP_MSG));
        }
        
        return loadingDialog;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_CANCELED)
        {
            switch (requestCode)
            {
                // A cancelled crop shows a toast and finishes, which reports RESULT_CANCELED.
                case (StaticConfig.REQUEST_CROP_IMAGE) :
                {
                    Toast.makeText(getApplicationContext(), this.getResources().getString(R.string.cancel), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                }
            }
        }
        else if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case (StaticConfig.REQUEST_CROP_IMAGE) :
                {
                    // The progress dialog is shown, then a new thread dismisses it, marks the
                    // wallpaper set and finishes; dismissDialog throws IllegalArgumentException
                    // for an id that was never shown, which is caught and logged.
                    showDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
                    new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                dismissDialog(StaticConfig.ID_DIALOG_SETWALLPAPER);
                            }
                            catch (IllegalArgumentException e)
                            {
                                Log.e(DEBUG_TAG, "REQUEST_CROP_IMAGE : IllegalArgumentException");
                            }
                            // Set before finish is called so finish reports RESULT_OK.
                            wallpaperSet = true;
                            finish();
                        }
                    }).start();
                    break;
                }
            }
        }
    }
}
