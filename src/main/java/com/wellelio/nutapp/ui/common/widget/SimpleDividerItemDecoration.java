/*
 * Reserves space under every row in getItemOffsets and paints a rectangle of the ui_divider color
 * into that space in onDraw, so rows are pushed apart by exactly the divider's height. The color
 * and the height are read from resources once, in the constructor.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;

/**
 * A thin line under each row of a vertical list, across the list's padded width.
 */
public class SimpleDividerItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mDividerHeight;

    public SimpleDividerItemDecoration(Context context) {
        mPaint.setColor(ContextCompat.getColor(context, R.color.ui_divider));
        mDividerHeight = context.getResources().getDimensionPixelSize(R.dimen.ui_divider_height);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Only the bottom offset is set, so each row, the last one included, gets a gap of
        // mDividerHeight pixels below it.
        outRect.set(0, 0, 0, mDividerHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The gap left by getItemOffsets begins at the child's bottom edge, so the rectangle
            // fills exactly that gap.
            int top = child.getBottom();
            c.drawRect(left, top, right, top + mDividerHeight, mPaint);
        }
    }
}
