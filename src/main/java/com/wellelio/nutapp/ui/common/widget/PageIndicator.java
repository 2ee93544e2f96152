package com.wellelio.nutapp.ui.common.widget;

import androidx.viewpager.widget.ViewPager;

/**
 * Because this extends OnPageChangeListener, an indicator can receive the page events of the
 * ViewPager it shows.
 */
public interface PageIndicator extends ViewPager.OnPageChangeListener {

    /**
     * 小圆点关联ViewPager
     */
    public void setViewPager(ViewPager view);

    /**
     * 小圆点关联ViewPager和设置当前显示位置
     */
    public void setViewPager(ViewPager view, int initialPosition);

    /**
     * 设置当前页面
     */
    public void setCurrentItem(int item);

    /**
     * Binds the indicator to a page change listener.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);

    /**
     * Notifies the indicator that ViewPager data has changed.
     * <p>
     * This should be called when the adapter for the ViewPager has changed.
     */
    public void notifyDataSetChanged();
}
