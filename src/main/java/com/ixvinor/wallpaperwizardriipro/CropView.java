/*
 * Keeps the crop frame in image pixels and converts to screen space only when drawing and
 * hit-testing. Both steps use scale() and the same centring offset. onTouchEvent chooses move or
 * resize on ACTION_DOWN. Each ACTION_MOVE then turns the finger's view delta into image pixels
 * using lastX and lastY, which every event updates. setImage must run before the view draws or
 * handles touches; until it does, both return early.
 */
package com.ixvinor.wallpaperwizardriipro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Shows a bitmap fitted to the view with a crop frame over it. Dragging inside the frame moves it,
 * dragging its lower-right corner resizes it. The frame is kept in image pixels and never leaves
 * the image; with an aspect ratio set it keeps that ratio.
 */
public class CropView extends View
{
    /**
     * The smallest width or height, in image pixels, that a resize can leave.
     */
    private static final float MIN_SIZE = 16;

    private Bitmap bitmap = null;
    private int aspectX = 0;
    private int aspectY = 0;
    /**
     * Left, top, right and bottom in image pixels, always within 0 to the bitmap's size.
     */
    private final RectF frame = new RectF();
    private final Paint paint = new Paint();
    private boolean resizing = false;
    /**
     * View coordinates of the previous touch event, used to work out the next move delta.
     */
    private float lastX;
    private float lastY;

    public CropView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(3);
    }

    /**
     * The first frame is the whole image, or the largest centred frame of the given ratio when
     * aspectX and aspectY are both above 0.
     */
    public void setImage(Bitmap bitmap, int aspectX, int aspectY)
    {
        this.bitmap = bitmap;
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        float w = bitmap.getWidth();
        float h = bitmap.getHeight();
        if (aspectX > 0 && aspectY > 0)
        {
            // Cross-multiplies instead of dividing to test whether the image is wider than the
            // ratio. Example: a 1000 by 500 image at 1:1 gives w = 500 and the frame 250, 0, 750,
            // 500.
            if (w * aspectY > h * aspectX)
                w = h * aspectX / aspectY;
            else
                h = w * aspectY / aspectX;
        }
        frame.set((bitmap.getWidth() - w) / 2, (bitmap.getHeight() - h) / 2, (bitmap.getWidth() + w) / 2, (bitmap.getHeight() + h) / 2);
        invalidate();
    }

    /**
     * The frame in image pixels.
     */
    public Rect getCrop()
    {
        Rect crop = new Rect();
        // Rounds each edge to the nearest pixel; since the frame stays inside the image, the
        // rounded edges do too.
        frame.round(crop);
        return crop;
    }

    private float scale()
    {
        // The fit factor that shows the whole image. Example: a 1080 by 1920 view and a 2000 by
        // 1000 image give min(0.54, 1.92) = 0.54.
        return Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        if (bitmap == null)
            return;
        float s = scale();
        // Centres the scaled image; onTouchEvent repeats this offset to find the frame corner.
        float left = (getWidth() - bitmap.getWidth() * s) / 2;
        float top = (getHeight() - bitmap.getHeight() * s) / 2;
        canvas.drawBitmap(bitmap, null, new RectF(left, top, left + bitmap.getWidth() * s, top + bitmap.getHeight() * s), null);
        canvas.drawRect(left + frame.left * s, top + frame.top * s, left + frame.right * s, top + frame.bottom * s, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (bitmap == null)
            return false;
        float s = scale();
        float x = event.getX();
        float y = event.getY();
        // ACTION_DOWN only chooses the mode and records the position below; nothing moves until
        // ACTION_MOVE.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            // A touch within 24 dp of the lower-right corner resizes, any other touch moves.
            float corner = 24 * getResources().getDisplayMetrics().density;
            float right = (getWidth() - bitmap.getWidth() * s) / 2 + frame.right * s;
            float bottom = (getHeight() - bitmap.getHeight() * s) / 2 + frame.bottom * s;
            resizing = Math.abs(x - right) < corner && Math.abs(y - bottom) < corner;
        }
        else if (event.getAction() == MotionEvent.ACTION_MOVE)
        {
            // Converts the drag from view to image pixels. Example: 54 view pixels at s = 0.54 is
            // 100 image pixels.
            float dx = (x - lastX) / s;
            float dy = (y - lastY) / s;
            if (resizing)
            {
                // Clamps the new size to at least MIN_SIZE and to the room left right of and below
                // the frame.
                float w = Math.min(Math.max(frame.width() + dx, MIN_SIZE), bitmap.getWidth() - frame.left);
                float h = Math.min(Math.max(frame.height() + dy, MIN_SIZE), bitmap.getHeight() - frame.top);
                if (aspectX > 0 && aspectY > 0)
                {
                    // The larger of the two drags leads, and the ratio is kept inside the image.
                    if (Math.abs(dy) * aspectX > Math.abs(dx) * aspectY)
                        w = h * aspectX / aspectY;
                    // Also caps the width so that the matching height fits below frame.top.
                    // Example: 16:9 with top 100 in a 1000 by 600 image allows 500 * 16 / 9, about
                    // 889.
                    w = Math.min(w, Math.min(bitmap.getWidth() - frame.left, (bitmap.getHeight() - frame.top) * aspectX / aspectY));
                    h = w * aspectY / aspectX;
                }
                frame.right = frame.left + w;
                frame.bottom = frame.top + h;
            }
            else
            {
                // Clamps the shift so that no edge leaves the image; the frame's size does not
                // change.
                frame.offset(Math.max(-frame.left, Math.min(dx, bitmap.getWidth() - frame.right)),
                        Math.max(-frame.top, Math.min(dy, bitmap.getHeight() - frame.bottom)));
            }
            invalidate();
        }
        lastX = x;
        lastY = y;
        // Returning true on ACTION_DOWN keeps the following move events coming to this view.
        return true;
    }
}
