/*
 * Draws one dot per page of an attached ViewPager, drawing the dot at mCurrentPage with a second
 * paint. It registers itself on the pager for page and adapter changes, and reads the page count
 * from the pager's adapter on every measure and draw. Page events are passed on to an optional
 * listener. setViewPager must run before setCurrentItem or notifyDataSetChanged, because both use
 * the pager directly.
 */
package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of dots under a ViewPager, one for each page, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator,
        ViewPager.OnAdapterChangeListener {
    /**
     * Fixed colours, one for the other dots and one for the current dot; no attribute changes
     * them.
     */
    private static final int COLOR_PAGE = Color.parseColor("#33000000");
    private static final int COLOR_CURRENT = Color.parseColor("#80B4FE");

    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintCurrent = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 3 dp converted to pixels once at construction; at a density of 2 that is 6 px.
     */
    private final float mRadius;
    /**
     * Distance between the centres of two dots.
     */
    private final float mSpacing;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mRadius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 3, getResources().getDisplayMetrics());
        // Four radii between centres leaves a gap of two radii between dots; with a 6 px radius
        // the spacing is 24 px.
        mSpacing = mRadius * 4;
        mPaintPage.setColor(COLOR_PAGE);
        mPaintCurrent.setColor(COLOR_CURRENT);
    }

    private int getCount() {
        // Without a pager or adapter there are no dots.
        if (mViewPager == null) {
            return 0;
        }
        PagerAdapter adapter = mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // With 3 pages and a 6 px radius this is 2 * 24 + 12 = 60 plus padding. The added 1 makes
        // up for the int cast dropping the fraction. With 0 pages only the padding and 1 remain.
        int width = (int) (getPaddingLeft() + getPaddingRight() + (count > 0 ? (count - 1) * mSpacing + 2 * mRadius : 0)) + 1;
        // One dot's diameter plus padding; with a 6 px radius and no padding that is 13.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius) + 1;
        // resolveSize lets an exact or at-most spec from the parent override the wanted size.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    /**
     * The dots are centred in the view.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        if (count == 0) {
            return;
        }
        // The distance from the first centre to the last; 3 dots at 24 px spacing give 48.
        float rowWidth = (count - 1) * mSpacing;
        // In a 100 px wide view without padding, (100 - 48) / 2 = 26, so the centres fall at 26,
        // 50 and 74.
        float startX = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            // Only the dot whose index equals mCurrentPage uses the current paint.
            canvas.drawCircle(startX + i * mSpacing, cy, mRadius, i == mCurrentPage ? mPaintCurrent : mPaintPage);
        }
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Attaching the same pager again returns here, so listeners are not added twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Detaching from the old pager stops its events from reaching this view.
            mViewPager.removeOnPageChangeListener(this);
            mViewPager.removeOnAdapterChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mViewPager.addOnAdapterChangeListener(this);
        // Picks up the new pager's current page and measures again for its page count.
        notifyDataSetChanged();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // Moves the pager; a selection event from it comes back through onPageSelected.
        mViewPager.setCurrentItem(item);
        // Also stored here, so the dot changes even when the pager sends no selection event for
        // this call.
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        // Holds a single forwarded listener; setting one replaces the one before.
        mListener = listener;
    }

    /**
     * The page count is read from the adapter on each measure and draw, so this only takes the
     * pager's current page and lays the dots out again.
     */
    @Override
    public void notifyDataSetChanged() {
        mCurrentPage = mViewPager.getCurrentItem();
        // A layout request is needed because a different page count changes the measured width.
        requestLayout();
        invalidate();
    }

    /**
     * A new adapter may hold another number of pages.
     */
    @Override
    public void onAdapterChanged(ViewPager viewPager, PagerAdapter oldAdapter, PagerAdapter newAdapter) {
        // A new adapter may hold a different number of pages, so the dots are laid out again.
        notifyDataSetChanged();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (mListener != null) {
            // Scroll offsets are only forwarded; the dots jump between pages instead of moving
            // with the scroll.
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The dot follows each selection the pager reports, whether from a swipe or from code.
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
