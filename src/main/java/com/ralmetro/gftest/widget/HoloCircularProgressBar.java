/*
 * Draws a progress ring: a faint full circle as the track and, over it, an arc that starts at the
 * top and sweeps clockwise by the share of progress in max. setMax and setProgress only store
 * their value and call invalidate, so the bounds and the sweep are worked out again from the
 * current size and values on every draw.
 */
package com.ralmetro.gftest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring filled clockwise from the top to progress / max.
 */
public class HoloCircularProgressBar extends View {
    private static final int RING_COLOR = 0xFF009688;
    private static final int RING_BACKGROUND_COLOR = 0x33000000;
    /**
     * Converted to pixels with the display density in the constructor, and used by both paints so
     * the arc lies exactly over the track; at density 2 the stroke is 8 px.
     */
    private static final float RING_THICKNESS_DP = 4F;

    private int mMax = 100;
    private float mProgress = 0F;

    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBackgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();

    public HoloCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float thickness = RING_THICKNESS_DP * getResources().getDisplayMetrics().density;
        mRingPaint.setStyle(Paint.Style.STROKE);
        mRingPaint.setStrokeWidth(thickness);
        mRingPaint.setColor(RING_COLOR);
        mBackgroundPaint.setStyle(Paint.Style.STROKE);
        mBackgroundPaint.setStrokeWidth(thickness);
        mBackgroundPaint.setColor(RING_BACKGROUND_COLOR);
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    public float getProgress() {
        return mProgress;
    }

    public void setProgress(float progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A stroke is centred on the oval's edge, so insetting by half its width keeps the whole
        // ring inside the view.
        float inset = mRingPaint.getStrokeWidth() / 2;
        // The ring fits the smaller side and is centred along the longer one: in a 200 x 100 view
        // with an 8 px stroke the bounds are 4..96, then shifted by 50 to 54..146 horizontally.
        float size = Math.min(getWidth(), getHeight());
        mRingBounds.set(inset, inset, size - inset, size - inset);
        mRingBounds.offset((getWidth() - size) / 2, (getHeight() - size) / 2);
        // Clamped to 0..1, so progress 150 of 100 draws a full ring and negative progress draws
        // none; a max of 0 or less gives 0 instead of dividing by it.
        float fraction = mMax > 0 ? Math.min(Math.max(mProgress / mMax, 0F), 1F) : 0F;
        canvas.drawOval(mRingBounds, mBackgroundPaint);
        // Android measures angles clockwise from three o'clock, so -90 degrees starts the arc at
        // the top.
        canvas.drawArc(mRingBounds, -90F, 360F * fraction, false, mRingPaint);
    }
}
