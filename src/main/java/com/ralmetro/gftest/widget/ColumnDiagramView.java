package com.ralmetro.gftest.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

/**
 * Column diagram: the width is split evenly between the groups, each group draws its columns side
 * by side, scaled against the max value, with the group name under them and each value above its
 * column.
 */
public class ColumnDiagramView extends View {

    public static class ColumnUnitData {
        private int mValue;
        private int mColor;

        /**
         * The name labels the column for the caller; the screen's own legend explains the colours,
         * so the diagram does not draw it.
         */
        public ColumnUnitData(String name, int value, int color) {
            mValue = value;
            mColor = color;
        }
    }

    public static class ColumnGroup {
        private String mName;
        private ArrayList<ColumnUnitData> mColumns = new ArrayList<ColumnUnitData>();

        /**
         * The screen passes 1024 as the unit of every group; the drawing does not depend on it.
         */
        public ColumnGroup(String name, int unit) {
            mName = name;
        }

        public void addColumnData(ColumnUnitData data) {
            mColumns.add(data);
        }
    }

    public static class ColumnData {
        private ArrayList<ColumnGroup> mGroups = new ArrayList<ColumnGroup>();

        public void addColumnGroup(ColumnGroup group) {
            mGroups.add(group);
        }

        /**
         * The largest column value of all groups, 0 when there are none.
         */
        public int getMaxValue() {
            int max = 0;
            for (ColumnGroup group : mGroups) {
                for (ColumnUnitData column : group.mColumns) {
                    max = Math.max(max, column.mValue);
                }
            }
            return max;
        }
    }

    private int mMaxValue = 0;
    private ColumnData mColumnData = null;
    private Paint mColumnPaint = new Paint();
    private Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColumnDiagramView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextPaint.setColor(Color.GRAY);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
        invalidate();
    }

    public void setColumnData(ColumnData data) {
        mColumnData = data;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mColumnData == null || mColumnData.mGroups.isEmpty() || mMaxValue <= 0) {
            return;
        }
        float textHeight = mTextPaint.getTextSize() * 1.5f;
        float bottom = getHeight() - textHeight;
        float plotHeight = bottom - textHeight;
        float groupWidth = getWidth() / (float) mColumnData.mGroups.size();
        canvas.drawLine(0, bottom, getWidth(), bottom, mTextPaint);
        for (int g = 0; g < mColumnData.mGroups.size(); g++) {
            ColumnGroup group = mColumnData.mGroups.get(g);
            float groupLeft = g * groupWidth;
            canvas.drawText(group.mName, groupLeft + groupWidth / 2, getHeight() - textHeight / 4, mTextPaint);
            if (group.mColumns.isEmpty()) {
                continue;
            }
            // Columns take the middle two thirds of the group's width.
            float columnWidth = groupWidth * 2 / 3 / group.mColumns.size();
            float left = groupLeft + groupWidth / 6;
            for (ColumnUnitData column : group.mColumns) {
                float top = bottom - plotHeight * Math.min(column.mValue, mMaxValue) / mMaxValue;
                mColumnPaint.setColor(column.mColor);
                canvas.drawRect(left, top, left + columnWidth, bottom, mColumnPaint);
                canvas.drawText(String.valueOf(column.mValue), left + columnWidth / 2, top - textHeight / 4, mTextPaint);
                left += columnWidth;
            }
        }
    }
}
