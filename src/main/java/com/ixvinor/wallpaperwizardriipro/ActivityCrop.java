/*
 * Builds a crop screen around the picture named by the launching intent. onCreate copies the
 * intent's wallpaper settings into the WallpaperUtil and StaticConfig statics, decodes the whole
 * picture into the bitmap field and gives it to CropView with the requested ratio. Each press of
 * the crop button asks CropView for its frame, cuts and maybe scales that region in crop(), then
 * hands the result to the set, save or return path. The statics must be filled before that press,
 * because the set and save paths read them rather than the intent.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.ixvinor.preference.AppLocale;
import com.ixvinor.preference.Preferences;
import com.ixvinor.util.ImageUtil;
import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Crops the image given in the intent data (action.CROP, sent by the ImageUtil crop methods). The
 * crop is cut from the full image and, when "scale" and outputX/outputY are given, scaled to that
 * size; a smaller crop is only enlarged with "scaleUpIfNeeded". The "setWallpaper" extra decides
 * what happens to it: "wallpaper" sets it, "save" saves it under a name the user gives, and
 * "return" writes it to the cache and hands its URI back as the "imageUri" extra.
 *
 *    on exit setResult returns:
 *    RESULT_OK once the crop is set, saved or written, otherwise RESULT_CANCELED
 */
public class ActivityCrop extends Activity
{
    private static final String DEBUG_TAG = ActivityCrop.class.getSimpleName();

    /**
     * Lets the anonymous listeners and the dialog reach the activity as a Context.
     */
    private Activity thisActivity = null;
    /**
     * The decoded source picture that crop() cuts from; it stays null when decoding fails, and
     * then onCreate finishes early.
     */
    private Bitmap bitmap = null;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        thisActivity = this;

        AppLocale.getInstance(thisActivity).setDefaultLocale();

        //Set preference values
        Preferences.getPrefs(thisActivity);

        // Reads StaticConfig only after the preference call above has run.
        if (StaticConfig.screenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            thisActivity.setRequestedOrientation(StaticConfig.screenOrientation);
        }

        if (StaticConfig.fullScreen)
        {
            // Android requires requestWindowFeature before setContentView, so this step must stay
            // above the layout call.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.cropactivity);

        if (StaticConfig.fullScreen)
        {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        final Intent intent = this.getIntent();

        // The values the set and save paths read from the statics
        WallpaperUtil.origWPWidth = intent.getIntExtra("origWPWidth", 0);
        WallpaperUtil.origWPHeight = intent.getIntExtra("origWPHeight", 0);
        WallpaperUtil.displayWPWidth = intent.getIntExtra("displayWPWidth", 0);
        WallpaperUtil.displayWPHeight = intent.getIntExtra("displayWPHeight", 0);
        // Missing extras fall back to 0 or false here, while cachePath becomes null.
        StaticConfig.backGroundColor = intent.getIntExtra("bgColor", 0);
        StaticConfig.highDef = intent.getBooleanExtra("highDef", false);
        StaticConfig.doWallpaperHist = intent.getBooleanExtra("wallpaperHistory", false);
        StaticConfig.doLockScreen = intent.getBooleanExtra("Lockscreen", false);
        WallpaperUtil.noScroll = intent.getBooleanExtra("NoScroll", false);
        StaticConfig.cachePath = intent.getStringExtra("cachePath");
        // Any value other than "wallpaper" or "save", null included, takes the return path in the
        // click handler.
        final String setWallpaper = intent.getStringExtra("setWallpaper");

        // The full image, not a downsampled copy, so the crop keeps every pixel of the frame.
        try
        {
            // Both catches below only log, so a failed open or a stream BitmapFactory cannot
            // decode leaves bitmap null for the check that follows.
            InputStream is = getContentResolver().openInputStream(intent.getData());
            bitmap = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (IOException e)
        {
            Log.e(DEBUG_TAG, "onCreate : IOException", e);
        }
        catch (NullPointerException e)
        {
            Log.e(DEBUG_TAG, "onCreate : NullPointerException", e);
        }
        if (bitmap == null)
        {
            // No setResult has run yet, so the caller gets the activity's default RESULT_CANCELED.
            finish();
            return;
        }

        final CropView cropView = (CropView) findViewById(R.id.cropView);
        // Missing aspect extras give 0, which CropView treats as a free ratio.
        cropView.setImage(bitmap, intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));

        Button btnCrop = (Button) findViewById(R.id.btnCrop);
        // The label uses the same three-way choice as the click handler, so the button names the
        // action it will perform.
        if ("wallpaper".equals(setWallpaper))
            btnCrop.setText(R.string.set);
        else if ("save".equals(setWallpaper))
            btnCrop.setText(R.string.save);
        else
            btnCrop.setText(R.string.ok);
        btnCrop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The frame is read again on every press, so a press after cancelling the name
                // dialog crops the current frame.
                Bitmap cropped = crop(cropView.getCrop(), intent);
                if ("wallpaper".equals(setWallpaper))
                {
                    WallpaperUtil.setWallpaper(cropped, StaticConfig.backGroundColor, thisActivity);
                    setResult(RESULT_OK);
                    finish();
                }
                else if ("save".equals(setWallpaper))
                {
                    // The activity stays open here; only a successful save in the dialog finishes
                    // it.
                    saveFilename(cropped).show();
                }
                else
                {
                    returnImage(cropped);
                }
            }
        });

        Button cancelCrop = (Button) findViewById(R.id.btnCancel);
        cancelCrop.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Finishes without setResult, so the result is RESULT_CANCELED.
                finish();
            }
        });
    }

    /**
     * Cuts the frame from the full bitmap and, when "scale" is on with both outputs above 0,
     * scales to outputX by outputY. A smaller crop is scaled only when it is too large in at least
     * one direction, or when "scaleUpIfNeeded" is set. Example: with outputs 200 by 100, a 400 by
     * 300 crop is scaled. A 150 by 80 crop is kept as it is unless "scaleUpIfNeeded" is set.
     */
    private Bitmap crop(Rect frame, Intent intent)
    {
        // CropView keeps the frame inside the image, so this region stays within the bitmap's
        // bounds.
        Bitmap cropped = Bitmap.createBitmap(bitmap, frame.left, frame.top, frame.width(), frame.height());
        int outputX = intent.getIntExtra("outputX", 0);
        int outputY = intent.getIntExtra("outputY", 0);
        if (intent.getBooleanExtra("scale", false) && outputX > 0 && outputY > 0
                && (intent.getBooleanExtra("scaleUpIfNeeded", false) || cropped.getWidth() > outputX || cropped.getHeight() > outputY))
        {
            cropped = ImageUtil.createScaledBitmap(cropped, outputX, outputY);
        }
        return cropped;
    }

    /**
     * Asks for a file name with the app's file name dialog, saves the crop under it and finishes
     * with RESULT_OK once it is saved. Cancel closes the dialog and leaves the crop screen open.
     */
    private Dialog saveFilename(final Bitmap cropped)
    {
        // A new dialog is built for every save press; the caller shows it.
        final Dialog dialog = new Dialog(thisActivity);
        dialog.setContentView(R.layout.inputname_dialog);
        dialog.setTitle(getResources().getString(R.string.Filename));

        final EditText textFilename = (EditText) dialog.findViewById(R.id.inputNameEditText);
        Button btnFilenameSave = (Button) dialog.findViewById(R.id.btnSave);
        btnFilenameSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An empty name only shows a toast and leaves the dialog open for another try.
                if (TextUtils.isEmpty(textFilename.getText()))
                {
                    Toast.makeText(thisActivity, getResources().getString(R.string.enterFilename), Toast.LENGTH_SHORT).show();
                }
                else
                {
                    String filename = ImageUtil.saveImage(cropped, thisActivity, textFilename.getText().toString());
                    // The dialog closes whether or not the save worked. On failure the crop screen
                    // stays open, so the user can press save again.
                    dialog.dismiss();
                    if (filename != null)
                    {
                        Toast.makeText(thisActivity, filename, Toast.LENGTH_SHORT).show();
                        setResult(RESULT_OK);
                        finish();
                    }
                    else
                    {
                        Toast.makeText(thisActivity, getResources().getString(R.string.InternalError), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        Button btnFilenameCancel = (Button) dialog.findViewById(R.id.btnCancel);
        btnFilenameCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    /**
     * Writes the crop into the cache folder and finishes with its URI as "imageUri".
     */
    private void returnImage(Bitmap cropped)
    {
        try
        {
            // The mkdirs result is not checked, because it returns false when the folder already
            // exists.
            File path = new File(StaticConfig.cachePath + File.separator + "WallpaperWizardrii");
            path.mkdirs();
            // Uses a fixed name, so each return overwrites the file left by the previous one.
            File file = new File(path, "cropped_image.png");
            OutputStream os = new FileOutputStream(file);
            // PNG is lossless, so the compress call does not apply the quality value.
            cropped.compress(Bitmap.CompressFormat.PNG, StaticConfig.compressQuality, os);
            os.close();

            Intent resultIntent = new Intent();
            resultIntent.putExtra("imageUri", Uri.fromFile(file).toString());
            // Runs only after the write succeeded. After an IOException no result is set, and the
            // finish below still runs, giving RESULT_CANCELED.
            setResult(RESULT_OK, resultIntent);
        }
        catch (IOException e)
        {
            Log.e(DEBUG_TAG, "returnImage : IOException", e);
        }
        finish();
    }
}
