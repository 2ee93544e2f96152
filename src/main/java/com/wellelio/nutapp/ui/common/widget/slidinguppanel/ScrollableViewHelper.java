/*
 * Measures how far a ScrollView, ListView or RecyclerView can still scroll, so a sliding panel can
 * tell whether its content sits at an edge. With isSlidingUp true the result is the distance
 * already scrolled from the top. With false it is the distance left to scroll toward the bottom.
 * List results are estimates that treat every row as being as tall as one visible child, and a
 * null, empty or other kind of view gives 0.
 */
package com.wellelio.nutapp.ui.common.widget.slidinguppanel;

import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 可滚动的View帮助类
 */
public class ScrollableViewHelper {

    public ScrollableViewHelper() {
    }

    /**
     * 获取滚动View的滚动偏移量
     *
     * @param scrollableView 可滚动的View
     * @param isSlidingUp    是否是向上滑动
     * @return 滚动View的滚动偏移量
     */
    public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {

        if (scrollableView == null) {
            return 0;
        }

        if (scrollableView instanceof ScrollView) {
            if (isSlidingUp) {
                return scrollableView.getScrollY();
            } else {
                ScrollView sv = (ScrollView) scrollableView;
                View child = sv.getChildAt(0);
                // Distance still hidden below the viewport. For example, child bottom 1000, height
                // 400 and scrollY 200 give 400, and 0 means the bottom is reached.
                return (child.getBottom() - (sv.getHeight() + sv.getScrollY()));
            }

        } else if (scrollableView instanceof ListView && ((ListView) scrollableView).getChildCount() > 0) {
            // Empty lists fail the child-count test and reach the final branch, which returns 0.
            ListView lv = (ListView) scrollableView;
            if (lv.getAdapter() == null) return 0;

            if (isSlidingUp) {
                View child = lv.getChildAt(0);
                int firstVisiblePosition = lv.getFirstVisiblePosition();
                // For example, first visible position 3, row height 100 and top -30 give 330.
                return firstVisiblePosition * child.getHeight() - child.getTop();
            } else {
                View child = lv.getChildAt(lv.getChildCount() - 1);
                int lastVisiblePosition = lv.getLastVisiblePosition();
                // The rows after the last visible one, times its height, plus the part of it past
                // the list's bottom. For example, 10 items, last position 6, height 100, child
                // bottom 500 and list bottom 450 give 350.
                return (lv.getAdapter().getCount() - lastVisiblePosition - 1) * child.getHeight() + child.getBottom() - lv.getBottom();
            }

        } else if (scrollableView instanceof RecyclerView && ((RecyclerView) scrollableView).getChildCount() > 0) {
            RecyclerView rv = (RecyclerView) scrollableView;
            RecyclerView.LayoutManager llm = rv.getLayoutManager();
            if (rv.getAdapter() == null) return 0;

            if (isSlidingUp) {
                View child = rv.getChildAt(0);
                int firstVisiblePosition = rv.getChildLayoutPosition(child);
                // Decorated sizes include item decorations, so the offset matches what is drawn.
                return firstVisiblePosition * llm.getDecoratedMeasuredHeight(child) - llm.getDecoratedTop(child);
            } else {
                View child = rv.getChildAt(rv.getChildCount() - 1);
                int lastVisiblePosition = rv.getChildLayoutPosition(child);
                return ((rv.getAdapter().getItemCount() - lastVisiblePosition - 1) * llm.getDecoratedMeasuredHeight(child)) + llm.getDecoratedBottom(child) - rv.getBottom();
            }

        } else {
            return 0;
        }
    }
}
