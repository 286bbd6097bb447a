/*
 * Draws one color swatch: a gray frame fills the padded area, then the color is painted inset by
 * one border width. When the color's alpha is below full, a checkerboard is painted under it so
 * the translucency shows. setColor stores the color and invalidates, so the next onDraw paints it;
 * getColor returns the stored value unchanged.
 */
package com.ixvinor.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows one color as a bordered rectangle, over a checkerboard when the color is translucent.
 */
public class ColorPickerPanelView extends View {

    /**
     * Screen density, used to scale the border width and the checker cell size.
     */
    private final float mDensity;
    private final Paint mPaint = new Paint();
    private int mColor = Color.BLACK;

    public ColorPickerPanelView(Context context) {
        this(context, null);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorPickerPanelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mDensity = getResources().getDisplayMetrics().density;
    }

    public void setColor(int color) {
        mColor = color;
        invalidate();
    }

    public int getColor() {
        return mColor;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The border is never thinner than one pixel; at density 2 it is 2 px.
        float border = Math.max(1f, mDensity);
        float left = getPaddingLeft(), top = getPaddingTop();
        float right = getWidth() - getPaddingRight(), bottom = getHeight() - getPaddingBottom();
        mPaint.setColor(Color.GRAY);
        // This gray fill becomes the frame, because the inner rectangle drawn last covers
        // everything except a border-wide edge.
        canvas.drawRect(left, top, right, bottom, mPaint);
        left += border;
        top += border;
        right -= border;
        bottom -= border;
        // An opaque color would hide the checkerboard completely, so it is drawn only when alpha
        // is below 0xFF.
        if (Color.alpha(mColor) < 0xFF) {
            float cell = 6f * mDensity;
            for (int r = 0; top + r * cell < bottom; r++) {
                for (int c = 0; left + c * cell < right; c++) {
                    float x = left + c * cell, y = top + r * cell;
                    mPaint.setColor((r + c) % 2 == 1 ? 0xFFC0C0C0 : Color.WHITE);
                    // Math.min clips the last row and column of cells so they stop at the inner
                    // rectangle and never cover the frame.
                    canvas.drawRect(x, y, Math.min(x + cell, right), Math.min(y + cell, bottom), mPaint);
                }
            }
        }
        mPaint.setColor(mColor);
        canvas.drawRect(left, top, right, bottom, mPaint);
    }
}
