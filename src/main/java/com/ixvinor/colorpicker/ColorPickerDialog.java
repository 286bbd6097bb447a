/*
 * Shows a color-picker dialog and turns the chosen color into an app setting or a wallpaper
 * request. The picker view, the old/new color panels and a hex text field all update each other:
 * dragging the picker refreshes the hex text and the new panel, and pressing Enter in the hex
 * field sets only the new panel. Tapping the new panel commits the color. If a listener is
 * registered it receives the color; otherwise the constructor flags decide between saving a list
 * background color and starting a set-wallpaper activity. The dialog then closes.
 */
package com.ixvinor.colorpicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixvinor.util.Log;
import com.ixvinor.util.StaticConfig;
import com.ixvinor.util.WallpaperUtil;
import com.ixvinor.wallpaperwizardriipro.MainView;
import com.ixvinor.wallpaperwizardriipro.R;

public class ColorPickerDialog extends Dialog implements ColorPickerView.OnColorChangedListener, android.view.View.OnClickListener
{
    private static final String DEBUG_TAG = ColorPickerDialog.class.getSimpleName();

    private ColorPickerView mColorPicker;
    private ColorPickerPanelView mOldColor;
    private ColorPickerPanelView mNewColor;
    private LinearLayout mainLinarLayout;
    private EditText mHexEditText;
    private OnColorChangedListener mListener;
    /**
     * False makes a commit save the color as the list background; true makes it start the
     * set-wallpaper activity.
     */
    private boolean setColor=false;
    /**
     * Used only when setColor is true: picks the lock-screen extras instead of the home-screen
     * ones.
     */
    private boolean lockscreen=false;
    private int mOrientation = 1;

    private View view;
    private Context mContext;
    private Activity activity;

    public interface OnColorChangedListener
    {
        public void onColorChanged(int color);
    }

    /**
     * The context must be an Activity, because it is cast at construction and later used for
     * startActivityForResult. The view is recolored only on the background-color path.
     */
    public ColorPickerDialog(Context context, int initialColor, View view, boolean setColor, boolean lockscreen)
    {
        super(context);

        mOrientation = context.getResources().getConfiguration().orientation;
        mContext=context;
        activity=(Activity) context;
        this.setColor=setColor;
        this.lockscreen=lockscreen;

        this.view=view;

        init(initialColor);
    }

    private void init(int color) {
        getWindow().setFormat(PixelFormat.RGBA_8888);

        setUp(color);

    }

    private void setUp(int color) {

        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View layout = inflater.inflate(R.layout.dialog_color_picker, null);

        setContentView(layout);

        setTitle(R.string.dialog_color_picker);

        mainLinarLayout = (LinearLayout) layout.findViewById(R.id.dialogColorPickerLL);
        // The orientation value read in the constructor is used directly, so portrait (1) gives a
        // vertical layout, since LinearLayout.VERTICAL is also 1.
        mainLinarLayout.setOrientation(mOrientation);

        mColorPicker = (ColorPickerView) layout.findViewById(R.id.color_picker_view);
        mOldColor = (ColorPickerPanelView) layout.findViewById(R.id.old_color_panel);
        mNewColor = (ColorPickerPanelView) layout.findViewById(R.id.new_color_panel);

        ((LinearLayout) mOldColor.getParent()).setPadding(
                Math.round(mColorPicker.getDrawingOffset()), 0,
                Math.round(mColorPicker.getDrawingOffset()), 0);

        mOldColor.setOnClickListener(this);
        mNewColor.setOnClickListener(this);
        mColorPicker.setOnColorChangedListener(this);
        // The old panel keeps the starting color for comparison, while the picker starts from the
        // same value.
        mOldColor.setColor(color);
        mColorPicker.setColor(color, true);
        mHexEditText = (EditText)layout.findViewById(R.id.hexinput);
        // The mask drops alpha before formatting, e.g. 0xFF00FF00 becomes "#00FF00".
        String hexColor = String.format("#%06X", (0xFFFFFF & color));
        mHexEditText.setText(hexColor);
        // Enter parses the typed hex into the new panel. Other keys pass through so normal typing
        // still works.
        View.OnKeyListener keylistener = new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // If the event is a key-down event on the "enter" button
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {

                    if(TextUtils.isEmpty(mHexEditText.getText())) {
                        Toast.makeText(mContext, mContext.getResources().getString(R.string.invalidHexValue), Toast.LENGTH_SHORT).show();
                    }
                    else {
                        String color=mHexEditText.getText().toString();
                        color = color.trim();

                        // Normalizes input to exactly "#" plus six characters: "1F" becomes
                        // "#1F0000" after zero padding, and "#12345678" is cut to "#123456".
                        if(!color.startsWith("#")) {
                            color="#" + color;
                        }

                        if(color.length() < 7) {
                            int length = 7 - color.length();
                            for(int i=0; i<length; ++i) {
                                color +="0";
                            }
                        }

                        if(color.length() > 7) {
                            color=color.substring(0,7);
                        }

                        // The pattern accepts only uppercase hex, so "#ab0000" is rejected with a
                        // toast while "#AB0000" parses to opaque 0xFFAB0000.
                        if(color.matches("^#[A-F0-9][A-F0-9][A-F0-9][A-F0-9][A-F0-9][A-F0-9]")) {
                            try {
                                int newColor = Color.parseColor(color);
                                mNewColor.setColor(newColor);

                                // Writes the normalized text back, so the field shows exactly what
                                // was applied.
                                mHexEditText.setText(color);

                                // Hides the soft keyboard once a valid value is accepted.
                                InputMethodManager in = (InputMethodManager) mContext.getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                in.hideSoftInputFromWindow(v.getWindowToken(),
                                        InputMethodManager.HIDE_NOT_ALWAYS);
                            }
                            catch (NullPointerException e) {
                                // do nothing
                            }
                        }
                        else {
                            Toast.makeText(mContext, mContext.getResources().getString(R.string.invalidHexValue), Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Consumes Enter whether or not the value was valid, so the field never
                    // receives a newline.
                    return true;
                }
                return false;
            }
        };
        mHexEditText.setOnKeyListener(keylistener);

        // Removes focus so the keyboard does not open as soon as the dialog appears.
        mHexEditText.clearFocus();

    }

    /**
     * Called by the picker while the user drags. It mirrors the color into the hex field and the
     * new panel, but not the old panel.
     */
    @Override
    public void onColorChanged(int color) {
        // If the picker calls back during setUp's setColor, mHexEditText is not assigned yet, and
        // this catch absorbs the resulting NullPointerException.
        try {
            String hexColor = String.format("#%06X", (0xFFFFFF & color));
            mHexEditText.setText(hexColor);
        }
        catch (NullPointerException e) {
            // do nothing
        }
        mNewColor.setColor(color);
    }

    public void setAlphaSliderVisible(boolean visible) {
        mColorPicker.setAlphaSliderVisible(visible);
    }

    /**
     * Set a OnColorChangedListener to get notified when the color
     * selected by the user has changed.
     */
    public void setOnColorChangedListener(OnColorChangedListener listener){
        // A registered listener takes over the commit in onClick, so the background and wallpaper
        // handling below is skipped.
        mListener = listener;
    }

    /**
     * Reads the picker, not the new panel. A hex value typed with Enter changes only the panel, so
     * the two can differ.
     */
    public int getColor() {
        return mColorPicker.getColor();
    }

    /**
     * Only a tap on the new-color panel commits anything. A tap on the old panel matches no case
     * and does nothing.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.new_color_panel:
                if (mListener != null) {
                    mListener.onColorChanged(mNewColor.getColor());
                    try {
                        dismiss();
                    }
                    catch (IllegalArgumentException e) {
                        com.ixvinor.util.Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
                    }
                }
                else if(mNewColor != null) {
                    // Background path: updates the shared StaticConfig value, repaints the given
                    // view and persists the color under "listBackgroundColor".
                    if (!setColor) {
                        StaticConfig.backGroundColor=mNewColor.getColor();
                        view.setBackgroundColor(StaticConfig.backGroundColor);
                        SharedPreferences.Editor editor = StaticConfig.preferences.edit();
                        editor.putInt("listBackgroundColor",  StaticConfig.backGroundColor);
                        // commit writes synchronously, so the saved value is on disk before the
                        // dialog closes.
                        editor.commit();
                    }
                    else {
                        // Both wallpaper branches need a current image from MainView. Without one,
                        // no activity starts but the dialog still closes.
                        if (!lockscreen) {
                            if (MainView.getCurrentImage() != null) {
                                // Packs the current image URI, the size values from WallpaperUtil
                                // and StaticConfig, and the chosen color as "bgColor", with the
                                // solid-color wallpaper type.
                                Intent setWallpaperIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER");
                                setWallpaperIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
                                setWallpaperIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
                                setWallpaperIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
                                setWallpaperIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
                                setWallpaperIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
                                setWallpaperIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
                                setWallpaperIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
                                setWallpaperIntent.putExtra("ivHeight", MainView.iv.getHeight());
                                setWallpaperIntent.putExtra("bgColor", mNewColor.getColor());
                                setWallpaperIntent.putExtra("imageSize", StaticConfig.imageSize);
                                setWallpaperIntent.putExtra("highDef", StaticConfig.highDef);
                                setWallpaperIntent.putExtra("wallpaperHistory", StaticConfig.doWallpaperHist);
                                setWallpaperIntent.putExtra("wallpaperHistoryCount", StaticConfig.wallpaperHistoryCount);
                                setWallpaperIntent.putExtra("setWallpaperType", WallpaperUtil.SOLID_COLOR);
                                setWallpaperIntent.putExtra("cachePath", StaticConfig.cachePath);
                                setWallpaperIntent.putExtra("NoScroll", WallpaperUtil.noScroll);
                                // The result is delivered to the owning activity under
                                // REQUEST_SETWALLPAPER.
                                activity.startActivityForResult(setWallpaperIntent, StaticConfig.REQUEST_SETWALLPAPER);
                            }
                        }
                        else {
                            if (MainView.getCurrentImage() != null) {
                                Intent setWallpaperIntent = new Intent("com.ixvinor.wallpaperwizardriipro.action.SETWALLPAPER");
                                setWallpaperIntent.setDataAndType(MainView.getCurrentImage().getImageUri(), "image/*");
                                setWallpaperIntent.putExtra("origWPWidth", WallpaperUtil.origWPWidth);
                                setWallpaperIntent.putExtra("origWPHeight", WallpaperUtil.origWPHeight);
                                setWallpaperIntent.putExtra("displayWPWidth", WallpaperUtil.displayWPWidth);
                                setWallpaperIntent.putExtra("displayWPHeight", WallpaperUtil.displayWPHeight);
                                setWallpaperIntent.putExtra("androidWPWidth", WallpaperUtil.androidWPWidth);
                                setWallpaperIntent.putExtra("androidWPHeight", WallpaperUtil.androidWPHeight);
                                setWallpaperIntent.putExtra("ivHeight", MainView.iv.getHeight());
                                setWallpaperIntent.putExtra("bgColor", mNewColor.getColor());
                                setWallpaperIntent.putExtra("imageSize", StaticConfig.imageSize);
                                setWallpaperIntent.putExtra("highDef", StaticConfig.highDef);
                                // The lock-screen request differs from the home request: history
                                // is forced off, "Lockscreen" is true and "NoScroll" is false.
                                setWallpaperIntent.putExtra("wallpaperHistory", false);
                                setWallpaperIntent.putExtra("Lockscreen", true);
                                setWallpaperIntent.putExtra("cachePath", StaticConfig.cachePath);
                                setWallpaperIntent.putExtra("NoScroll", false);
                                setWallpaperIntent.putExtra("setWallpaperType", WallpaperUtil.SOLID_COLOR);
                                activity.startActivityForResult(setWallpaperIntent, StaticConfig.REQUEST_SETWALLPAPER);
                            }
                        }
                    }
                    // Dismiss runs after every non-listener path. An IllegalArgumentException from
                    // dismissing is logged instead of propagating.
                    try {
                        dismiss();
                    }
                    catch (IllegalArgumentException e) {
                        com.ixvinor.util.Log.e(DEBUG_TAG, "onPostExecute dialog.dismiss : IllegalArgumentException");
                    }
                }
                break;
        }
    }
}
