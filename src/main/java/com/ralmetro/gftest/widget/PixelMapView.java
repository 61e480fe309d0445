/*
 * Draws a grid of square cells, 64 to a row, one for each of mMaxPixel entries, coloured by
 * whether the matching entry of the status array is true. The cell count decides the view's
 * measured height, so setMaxPixel asks for a new layout as well as a redraw, while setPixelStatus
 * only redraws.
 */
package com.ralmetro.gftest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.ralmetro.gftest.R;

/**
 * Draws one square cell per pixel of the map, PIXELS_PER_LINE cells to a row: cells whose status
 * is set in memory_manager_used, the others in memory_manager_unused.
 */
public class PixelMapView extends View {
    /**
     * Fixed number of columns; each cell's side is the view width divided by this.
     */
    private static final int PIXELS_PER_LINE = 64;

    private int mMaxPixel = 0;
    private boolean[] mPixelStatus = null;
    private Paint mUsedPaint = new Paint();
    private Paint mUnusedPaint = new Paint();

    public PixelMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mUsedPaint.setColor(context.getResources().getColor(R.color.memory_manager_used));
        mUnusedPaint.setColor(context.getResources().getColor(R.color.memory_manager_unused));
    }

    public void setMaxPixel(int maxPixel) {
        mMaxPixel = maxPixel;
        requestLayout();
        invalidate();
    }

    public void setPixelStatus(boolean[] status) {
        mPixelStatus = status;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Rounds up so a partly filled last row still gets a row: 100 cells give 2 rows, 0 cells
        // give 0.
        int rows = (mMaxPixel + PIXELS_PER_LINE - 1) / PIXELS_PER_LINE;
        // Keeps cells square by giving each row one cell width; multiplying before dividing keeps
        // the integer result exact, e.g. 64 rows at width 640 give 640. resolveSize lets the
        // parent's height spec limit or override this.
        int height = rows * width / PIXELS_PER_LINE;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) PIXELS_PER_LINE;
        // A gap of a tenth of a cell keeps neighbouring cells apart.
        float gap = cell / 10;
        for (int i = 0; i < mMaxPixel; i++) {
            float left = (i % PIXELS_PER_LINE) * cell;
            float top = (i / PIXELS_PER_LINE) * cell;
            // A null array or an index past its end is drawn as unused rather than failing.
            boolean used = mPixelStatus != null && i < mPixelStatus.length && mPixelStatus[i];
            // Only the right and bottom edges are pulled in by the gap, so each cell keeps its
            // top-left corner on the grid.
            canvas.drawRect(left, top, left + cell - gap, top + cell - gap, used ? mUsedPaint : mUnusedPaint);
        }
    }
}
