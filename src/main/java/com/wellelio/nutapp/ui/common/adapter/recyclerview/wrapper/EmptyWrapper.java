/*
 * Wraps another adapter and, while that adapter has no rows and an empty view is set, reports
 * exactly one row of a reserved view type whose holder wraps the empty view. The same isEmpty
 * check decides the count, view type, binding and span size, so all of them agree at any moment.
 * In every other case calls go to the inner adapter unchanged, with the same positions.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

/**
 * Shows the empty view as the only row while the inner adapter has no rows. Otherwise it passes
 * everything on unchanged.
 */
public class EmptyWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Differs from LoadMoreWrapper's type and lies far from small delegate indices and header or
     * footer types, so the wrappers can be stacked without clashing.
     */
    public static final int ITEM_TYPE_EMPTY = Integer.MAX_VALUE - 1;

    private final RecyclerView.Adapter mInnerAdapter;
    /**
     * Null until setEmptyView; while null the empty row never shows.
     */
    private View mEmptyView;

    public EmptyWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    private boolean isEmpty() {
        // Computed on each call rather than stored, so it follows the inner count after a notify.
        return mEmptyView != null && mInnerAdapter.getItemCount() == 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == ITEM_TYPE_EMPTY) {
            // No inflation: the holder wraps the given view as it is.
            return new ViewHolder(parent.getContext(), mEmptyView);
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isEmpty()) {
            // The empty row has nothing to bind, and the inner adapter has no position 0 to bind.
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        if (isEmpty()) {
            return ITEM_TYPE_EMPTY;
        }
        return mInnerAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        if (isEmpty()) {
            // For example, 0 inner rows with an empty view set gives 1; 0 inner rows without one
            // gives 0.
            return 1;
        }
        return mInnerAdapter.getItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup oldLookup, int position) {
                if (isEmpty()) {
                    // The empty row takes every column, for example 3 on a 3-span grid.
                    return layoutManager.getSpanCount();
                }
                // Positions are not shifted here, so the earlier lookup gets the same position;
                // with no earlier lookup each row takes 1 span.
                return oldLookup != null ? oldLookup.getSpanSize(position) : 1;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        // Forwarded first, so the inner adapter still sees attaches of its own holders.
        mInnerAdapter.onViewAttachedToWindow(holder);
        if (isEmpty()) {
            WrapperUtils.setFullSpan(holder);
        }
    }

    public void setEmptyView(View emptyView) {
        // Does not notify; the caller refreshes the list for the change to show.
        mEmptyView = emptyView;
    }
}
