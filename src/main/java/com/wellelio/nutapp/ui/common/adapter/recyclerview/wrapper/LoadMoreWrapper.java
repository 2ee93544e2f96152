/*
 * Wraps another adapter and, once a load-more view is set, appends one extra row of a reserved
 * type after the inner rows. Binding that row is the trigger: onBindViewHolder calls the listener
 * instead of binding anything. Positions before it go to the inner adapter unchanged, and the
 * extra row takes the full width in grid and staggered layouts.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

/**
 * Adds the load-more view as a last row after the inner adapter's rows. Each time that row is
 * bound, that is when the list is scrolled to its end, the listener is asked for more.
 */
public class LoadMoreWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Differs from EmptyWrapper's type, so the two wrappers can be stacked.
     */
    public static final int ITEM_TYPE_LOAD_MORE = Integer.MAX_VALUE - 2;

    private final RecyclerView.Adapter mInnerAdapter;
    /**
     * While null there is no extra row, and the wrapper behaves exactly like the inner adapter.
     */
    private View mLoadMoreView;
    /**
     * Optional: without it the row still shows but asks for nothing.
     */
    private OnLoadMoreListener mOnLoadMoreListener;

    public LoadMoreWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    private boolean hasLoadMore() {
        return mLoadMoreView != null;
    }

    private boolean isShowLoadMore(int position) {
        // With 10 inner rows, the extra row is position 10.
        return hasLoadMore() && position >= mInnerAdapter.getItemCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isShowLoadMore(position)) {
            return ITEM_TYPE_LOAD_MORE;
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_LOAD_MORE) {
            // The holder wraps the given view as it is; no inflation.
            return new ViewHolder(parent.getContext(), mLoadMoreView);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isShowLoadMore(position)) {
            if (mOnLoadMoreListener != null) {
                // RecyclerView binds the row again whenever it comes back into view, so this can
                // be called more than once for the same end of the list.
                mOnLoadMoreListener.onLoadMoreRequested();
            }
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // 10 inner rows plus the load-more row give 11.
        return mInnerAdapter.getItemCount() + (hasLoadMore() ? 1 : 0);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup oldLookup, int position) {
                if (isShowLoadMore(position)) {
                    // The load-more row takes every column of a grid.
                    return layoutManager.getSpanCount();
                }
                // Positions are not shifted, so the earlier lookup gets the same position, or each
                // row takes 1 span without one.
                return oldLookup != null ? oldLookup.getSpanSize(position) : 1;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        mInnerAdapter.onViewAttachedToWindow(holder);
        // The layout position counts the same way as this adapter, so it is compared with the
        // inner count directly.
        if (isShowLoadMore(holder.getLayoutPosition())) {
            WrapperUtils.setFullSpan(holder);
        }
    }

    public void setLoadMoreView(View loadMoreView) {
        // Does not notify; the row appears after the caller refreshes the list.
        mLoadMoreView = loadMoreView;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadMoreListener) {
        mOnLoadMoreListener = loadMoreListener;
    }

    public interface OnLoadMoreListener {
        void onLoadMoreRequested();
    }
}
