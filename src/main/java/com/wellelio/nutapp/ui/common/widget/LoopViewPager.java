package com.wellelio.nutapp.ui.common.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewPager whose pages go round: after the last page comes the first again, and before the
 * first the last. The given adapter is wrapped with one extra page at each end, a copy of the
 * page at the other end; when the pager comes to rest on such a copy it jumps, without scrolling,
 * to the page the copy stands for. getAdapter, getCurrentItem, setCurrentItem and the page change
 * listeners see only the given adapter's positions.
 */
public class LoopViewPager extends ViewPager {

    private LoopPagerAdapterWrapper mAdapter;
    /**
     * When true the two end copies are kept, not destroyed, when they leave the screen, and are
     * shown again as they were.
     */
    private boolean mBoundaryCaching;
    private final List<OnPageChangeListener> mOnPageChangeListeners = new ArrayList<>();
    private int mPreviousPosition = -1;

    private final OnPageChangeListener mOnPageChangeListener = new OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int realPosition = mAdapter != null ? mAdapter.toRealPosition(position) : position;
            for (OnPageChangeListener listener : mOnPageChangeListeners) {
                listener.onPageScrolled(realPosition, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            int realPosition = mAdapter != null ? mAdapter.toRealPosition(position) : position;
            // The jump off an end copy selects the same real page again, which is not reported.
            if (realPosition != mPreviousPosition) {
                mPreviousPosition = realPosition;
                for (OnPageChangeListener listener : mOnPageChangeListeners) {
                    listener.onPageSelected(realPosition);
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mAdapter != null && state == SCROLL_STATE_IDLE) {
                int position = LoopViewPager.super.getCurrentItem();
                if (mAdapter.isBoundary(position)) {
                    LoopViewPager.super.setCurrentItem(mAdapter.toInnerPosition(mAdapter.toRealPosition(position)), false);
                }
            }
            for (OnPageChangeListener listener : mOnPageChangeListeners) {
                listener.onPageScrollStateChanged(state);
            }
        }
    };

    public LoopViewPager(Context context) {
        super(context);
        super.addOnPageChangeListener(mOnPageChangeListener);
    }

    public LoopViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.addOnPageChangeListener(mOnPageChangeListener);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        mAdapter = adapter == null ? null : new LoopPagerAdapterWrapper(adapter);
        super.setAdapter(mAdapter);
        mPreviousPosition = -1;
        if (mAdapter != null) {
            super.setCurrentItem(mAdapter.toInnerPosition(0), false);
        }
    }

    /**
     * The adapter that was given to setAdapter, not the wrapper.
     */
    @Override
    public PagerAdapter getAdapter() {
        return mAdapter != null ? mAdapter.mRealAdapter : null;
    }

    @Override
    public int getCurrentItem() {
        return mAdapter != null ? mAdapter.toRealPosition(super.getCurrentItem()) : 0;
    }

    /**
     * Takes a position of the given adapter, as getCurrentItem gives it.
     */
    @Override
    public void setCurrentItem(int item) {
        super.setCurrentItem(mAdapter != null ? mAdapter.toInnerPosition(item) : item);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        super.setCurrentItem(mAdapter != null ? mAdapter.toInnerPosition(item) : item, smoothScroll);
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListeners.add(listener);
    }

    @Override
    public void removeOnPageChangeListener(OnPageChangeListener listener) {
        mOnPageChangeListeners.remove(listener);
    }

    public void setBoundaryCaching(boolean flag) {
        mBoundaryCaching = flag;
    }

    private class LoopPagerAdapterWrapper extends PagerAdapter {
        private final PagerAdapter mRealAdapter;
        private final SparseArray<Object> mBoundaryObjects = new SparseArray<>();

        LoopPagerAdapterWrapper(PagerAdapter realAdapter) {
            mRealAdapter = realAdapter;
            // The pager watches the wrapper, so a change the given adapter announces is passed on.
            realAdapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    notifyDataSetChanged();
                }
            });
        }

        private int getRealCount() {
            return mRealAdapter.getCount();
        }

        /**
         * With fewer than two pages there is nothing to go round, and no copies are added.
         */
        private boolean isLooping() {
            return getRealCount() > 1;
        }

        boolean isBoundary(int position) {
            return isLooping() && (position == 0 || position == getCount() - 1);
        }

        /**
         * With 3 pages: inner 0 is real 2, inner 1 to 3 are real 0 to 2, inner 4 is real 0.
         */
        int toRealPosition(int position) {
            if (!isLooping()) {
                return position;
            }
            int realCount = getRealCount();
            return (position - 1 + realCount) % realCount;
        }

        int toInnerPosition(int realPosition) {
            return isLooping() ? realPosition + 1 : realPosition;
        }

        @Override
        public int getCount() {
            return isLooping() ? getRealCount() + 2 : getRealCount();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (mBoundaryCaching && isBoundary(position)) {
                Object object = mBoundaryObjects.get(position);
                if (object != null) {
                    mBoundaryObjects.remove(position);
                    return object;
                }
            }
            return mRealAdapter.instantiateItem(container, toRealPosition(position));
        }

        /**
         * A kept end copy stays in the container; ViewPager lays it out again when it is shown.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            if (mBoundaryCaching && isBoundary(position)) {
                mBoundaryObjects.put(position, object);
                return;
            }
            mRealAdapter.destroyItem(container, toRealPosition(position), object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return mRealAdapter.isViewFromObject(view, object);
        }

        @Override
        public void startUpdate(ViewGroup container) {
            mRealAdapter.startUpdate(container);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
            mRealAdapter.finishUpdate(container);
        }
    }
}
