/*
 * Keeps the color as hue, saturation, value and alpha, and derives the ARGB mColor from them.
 * computeRects lays out the panels from the view size and padding: the alpha bar along the bottom
 * when shown, the hue bar on the right, and the saturation/value square in what is left. onDraw
 * paints all three and caches the square's gradient per hue. On ACTION_DOWN the touched panel is
 * chosen, and later events change only that panel's component through track, which rebuilds mColor
 * and notifies the listener. setColor works the other way and splits a color into its components.
 */
package com.ixvinor.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * HSV color picker: a saturation/value square for the current hue, a vertical hue bar to its
 * right and, when enabled, a horizontal alpha bar along the bottom. Dragging in any of them
 * changes the color and notifies the listener.
 */
public class ColorPickerView extends View {

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    /**
     * Which panel the current gesture drags. It is set on ACTION_DOWN and cleared on UP or CANCEL.
     */
    private static final int NONE = 0, SV = 1, HUE = 2, ALPHA = 3;

    private final float mDensity;
    /**
     * mOffset is both the margin around the panels and the extra touch slop that hit allows around
     * each panel.
     */
    private final float mOffset, mHueWidth, mAlphaHeight, mSpacing, mDefaultSide;

    private final Paint mFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final RectF mSvRect = new RectF();
    private final RectF mHueRect = new RectF();
    private final RectF mAlphaRect = new RectF();

    private Shader mSvShader;
    /**
     * The hue the cached square shader was built for. onDraw rebuilds the shader when it is null
     * or when this differs from mHue.
     */
    private float mSvShaderHue = -1f;
    /**
     * Built in computeRects because its gradient runs between the hue bar's top and bottom.
     */
    private Shader mHueShader;

    private int mColor = Color.BLACK;
    private int mAlpha = 0xFF;
    /**
     * mHue ranges over 0..360, mSat and mVal over 0..1, and mAlpha over 0..255.
     */
    private float mHue = 0f, mSat = 0f, mVal = 0f;
    private boolean mShowAlpha = false;
    private int mTracking = NONE;
    private OnColorChangedListener mListener;

    public ColorPickerView(Context context) {
        this(context, null);
    }

    public ColorPickerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
        mOffset = 6f * mDensity;
        mHueWidth = 30f * mDensity;
        mAlphaHeight = 24f * mDensity;
        mSpacing = 10f * mDensity;
        mDefaultSide = 200f * mDensity;
        mStroke.setStyle(Paint.Style.STROKE);
        mStroke.setStrokeWidth(Math.max(1f, mDensity));
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        mListener = listener;
    }

    /**
     * Sets the color, alpha included, and redraws. With callback set, the listener gets the exact
     * color passed in, synchronously.
     */
    public void setColor(int color, boolean callback) {
        float[] hsv = new float[3];
        // colorToHSV ignores alpha, so alpha is taken separately on the next lines.
        Color.colorToHSV(color, hsv);
        mHue = hsv[0];
        mSat = hsv[1];
        mVal = hsv[2];
        mAlpha = Color.alpha(color);
        // mColor keeps the exact input instead of being rebuilt from HSV, so getColor returns what
        // was passed in.
        mColor = color;
        invalidate();
        if (callback && mListener != null) {
            mListener.onColorChanged(color);
        }
    }

    public int getColor() {
        return mColor;
    }

    /** Distance in pixels from the view edge to the drawn panels. */
    public float getDrawingOffset() {
        return mOffset;
    }

    /** Shows or hides the alpha bar; hiding it makes the color opaque. */
    public void setAlphaSliderVisible(boolean visible) {
        if (mShowAlpha == visible) {
            return;
        }
        mShowAlpha = visible;
        if (!visible) {
            mAlpha = 0xFF;
            // OR-ing in 0xFF000000 forces full alpha and leaves the RGB bits alone.
            mColor |= 0xFF000000;
        }
        computeRects();
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed horizontal extras: the padding, the offset on both sides, the hue bar and its
        // spacing. At density 1 that is 2*6+30+10 = 52 px plus padding.
        int extraW = getPaddingLeft() + getPaddingRight() + Math.round(2 * mOffset + mHueWidth + mSpacing);
        int extraH = getPaddingTop() + getPaddingBottom() + Math.round(2 * mOffset
                + (mShowAlpha ? mAlphaHeight + mSpacing : 0));
        // side is the square's edge. It starts at 200dp and shrinks to fit each bounded spec, so
        // the square fits in both directions.
        int side = Math.round(mDefaultSide);
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            side = Math.min(side, MeasureSpec.getSize(widthMeasureSpec) - extraW);
        }
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
            side = Math.min(side, MeasureSpec.getSize(heightMeasureSpec) - extraH);
        }
        // Clamped to 0 when a spec is smaller than the fixed extras.
        side = Math.max(side, 0);
        setMeasuredDimension(resolveSize(side + extraW, widthMeasureSpec),
                resolveSize(side + extraH, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The panel rectangles depend on the final size, so they are recomputed on every size
        // change.
        computeRects();
    }

    private void computeRects() {
        float left = getPaddingLeft() + mOffset;
        float top = getPaddingTop() + mOffset;
        // Math.max stops the rectangles from inverting when the view is smaller than its padding
        // and offsets; they collapse to zero size instead.
        float right = Math.max(left, getWidth() - getPaddingRight() - mOffset);
        float bottom = Math.max(top, getHeight() - getPaddingBottom() - mOffset);
        if (mShowAlpha) {
            mAlphaRect.set(left, Math.max(top, bottom - mAlphaHeight), right, bottom);
            // The hue bar and the square share the height above the alpha bar, less the spacing.
            bottom = Math.max(top, mAlphaRect.top - mSpacing);
        } else {
            mAlphaRect.setEmpty();
        }
        mHueRect.set(Math.max(left, right - mHueWidth), top, right, bottom);
        // The square ends one spacing to the left of the hue bar.
        mSvRect.set(left, top, Math.max(left, mHueRect.left - mSpacing), bottom);
        // Seven stops at 0, 60, … 360 degrees. The last stop equals the first, so the bar runs
        // from red back to red.
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[] { i * 60f, 1f, 1f });
        }
        mHueShader = new LinearGradient(0, mHueRect.top, 0, mHueRect.bottom, hues, null, Shader.TileMode.CLAMP);
        // The rectangle may have moved, so dropping the cached shader makes onDraw rebuild it with
        // the new coordinates.
        mSvShader = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mStroke.setColor(Color.GRAY);

        // Saturation grows to the right, value grows upwards.
        if (mSvShader == null || mSvShaderHue != mHue) {
            // Multiplying white-to-black (top to bottom) by white-to-pure-hue (left to right)
            // gives the full hue at the top right and black along the whole bottom edge.
            Shader val = new LinearGradient(0, mSvRect.top, 0, mSvRect.bottom, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Shader sat = new LinearGradient(mSvRect.left, 0, mSvRect.right, 0, Color.WHITE,
                    Color.HSVToColor(new float[] { mHue, 1f, 1f }), Shader.TileMode.CLAMP);
            mSvShader = new ComposeShader(val, sat, PorterDuff.Mode.MULTIPLY);
            mSvShaderHue = mHue;
        }
        mFill.setShader(mSvShader);
        canvas.drawRect(mSvRect, mFill);
        canvas.drawRect(mSvRect, mStroke);
        // For example, saturation 0.5 and value 1 put the ring at the middle of the top edge.
        float x = mSvRect.left + mSat * mSvRect.width();
        float y = mSvRect.top + (1f - mVal) * mSvRect.height();
        // A dark ring is used on bright areas and a white ring on dark ones, for contrast.
        mStroke.setColor(mVal > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(x, y, 5f * mDensity, mStroke);

        // Hue runs from 0 at the top to 360 at the bottom.
        mFill.setShader(mHueShader);
        canvas.drawRect(mHueRect, mFill);
        mStroke.setColor(Color.GRAY);
        canvas.drawRect(mHueRect, mStroke);
        // For example, hue 180 puts the marker halfway down the bar.
        y = mHueRect.top + mHue / 360f * mHueRect.height();
        drawMarker(canvas, mHueRect.left, y, mHueRect.right, y);

        if (mShowAlpha) {
            // Transparent at the left, opaque at the right, over a light checkerboard.
            mFill.setShader(null);
            float cell = 6f * mDensity;
            for (int r = 0; mAlphaRect.top + r * cell < mAlphaRect.bottom; r++) {
                for (int c = 0; mAlphaRect.left + c * cell < mAlphaRect.right; c++) {
                    float cx = mAlphaRect.left + c * cell, cy = mAlphaRect.top + r * cell;
                    mFill.setColor((r + c) % 2 == 1 ? 0xFFC0C0C0 : Color.WHITE);
                    canvas.drawRect(cx, cy, Math.min(cx + cell, mAlphaRect.right), Math.min(cy + cell, mAlphaRect.bottom), mFill);
                }
            }
            // The gradient runs from the current RGB at alpha 0 to the same RGB fully opaque.
            int rgb = mColor & 0x00FFFFFF;
            mFill.setShader(new LinearGradient(mAlphaRect.left, 0, mAlphaRect.right, 0, rgb, rgb | 0xFF000000, Shader.TileMode.CLAMP));
            canvas.drawRect(mAlphaRect, mFill);
            // This stroke is gray because drawMarker resets mStroke to gray after the hue marker.
            canvas.drawRect(mAlphaRect, mStroke);
            // Alpha 0 maps to the left edge and 255 to the right edge.
            x = mAlphaRect.left + mAlpha / 255f * mAlphaRect.width();
            drawMarker(canvas, x, mAlphaRect.top, x, mAlphaRect.bottom);
        }
        // mFill is shared, so its shader is cleared for the next draw.
        mFill.setShader(null);
    }

    private void drawMarker(Canvas canvas, float x0, float y0, float x1, float y1) {
        // Outlines the marker line with a white rectangle that extends 2dp on every side, then
        // resets the stroke to the gray that later outlines expect.
        float r = 2f * mDensity;
        mStroke.setColor(Color.WHITE);
        canvas.drawRect(Math.min(x0, x1) - r, Math.min(y0, y1) - r, Math.max(x0, x1) + r, Math.max(y0, y1) + r, mStroke);
        mStroke.setColor(Color.GRAY);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            float x = event.getX(), y = event.getY();
            // Panels are tested in the order square, hue, alpha. With 6dp of slop on each side and
            // only 10dp of spacing, the hit zones overlap, and the earlier panel wins.
            mTracking = hit(mSvRect, x, y) ? SV : hit(mHueRect, x, y) ? HUE
                    : (mShowAlpha && hit(mAlphaRect, x, y)) ? ALPHA : NONE;
            if (mTracking != NONE && getParent() != null) {
                // Keeps a scrolling parent from taking over the drag.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
        }
        // Gestures that started outside every panel get the default handling. A tracked gesture
        // stays with its panel even after it moves outside it.
        if (mTracking == NONE) {
            return super.onTouchEvent(event);
        }
        // CANCEL ends tracking without applying its position.
        if (action != MotionEvent.ACTION_CANCEL) {
            track(event.getX(), event.getY());
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            mTracking = NONE;
        }
        return true;
    }

    private boolean hit(RectF r, float x, float y) {
        return x >= r.left - mOffset && x <= r.right + mOffset && y >= r.top - mOffset && y <= r.bottom + mOffset;
    }

    private static float fraction(float v, float start, float length) {
        // Maps v to 0..1 over the range start..start+length and clamps it. A zero length gives 0
        // instead of dividing by zero. Example: start 10, length 100, v 60 gives 0.5.
        return length <= 0 ? 0f : Math.max(0f, Math.min(1f, (v - start) / length));
    }

    private void track(float x, float y) {
        if (mTracking == SV) {
            mSat = fraction(x, mSvRect.left, mSvRect.width());
            // Inverted so that the top of the square is value 1.
            mVal = 1f - fraction(y, mSvRect.top, mSvRect.height());
        } else if (mTracking == HUE) {
            mHue = fraction(y, mHueRect.top, mHueRect.height()) * 360f;
        } else {
            // For example, fraction 0.5 gives 127.5, which rounds to 128.
            mAlpha = Math.round(fraction(x, mAlphaRect.left, mAlphaRect.width()) * 255f);
        }
        // mColor is rebuilt from all four components, and the listener gets it synchronously on
        // every tracked event.
        mColor = Color.HSVToColor(mAlpha, new float[] { mHue, mSat, mVal });
        if (mListener != null) {
            mListener.onColorChanged(mColor);
        }
        invalidate();
    }
}
