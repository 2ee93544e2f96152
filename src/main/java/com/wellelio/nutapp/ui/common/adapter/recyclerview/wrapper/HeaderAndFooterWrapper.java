/*
 * Wraps another adapter and orders rows as headers, then the inner rows, then footers, shifting
 * inner positions by the header count. Header and footer views sit in maps keyed by their view
 * type. getItemViewType returns that key and onCreateViewHolder looks the view up again by it, so
 * a type found in neither map goes to the inner adapter. Header and footer rows are never bound
 * and take the full width in grid and staggered layouts.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper;

import android.view.View;
import android.view.ViewGroup;

import androidx.collection.SparseArrayCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

/**
 * Puts header views before and footer views after another adapter's rows. Positions here count
 * the headers; positions passed to the inner adapter do not.
 */
public class HeaderAndFooterWrapper<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Each header and footer gets its own view type, its base plus its index.
     */
    private static final int BASE_ITEM_TYPE_HEADER = 100000;
    /**
     * Footer types are 200000 plus index. Inner view types must lie outside both ranges, or the
     * inner adapter never gets to create them.
     */
    private static final int BASE_ITEM_TYPE_FOOTER = 200000;

    /**
     * Keys grow with each add, and SparseArrayCompat keeps keys sorted, so keyAt(i) is the i-th
     * header added.
     */
    private final SparseArrayCompat<View> mHeaderViews = new SparseArrayCompat<>();
    private final SparseArrayCompat<View> mFootViews = new SparseArrayCompat<>();
    private final RecyclerView.Adapter mInnerAdapter;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        mInnerAdapter = adapter;
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderViewPos(position)) {
            // With 2 headers the keys are 100000 and 100001, so position 1 gives 100001.
            return mHeaderViews.keyAt(position);
        } else if (isFooterViewPos(position)) {
            // With 2 headers and 5 inner rows, position 8 gives footer index 1, which is type
            // 200001.
            return mFootViews.keyAt(position - getHeadersCount() - getRealItemCount());
        }
        // With 2 headers, position 3 is the inner adapter's position 1.
        return mInnerAdapter.getItemViewType(position - getHeadersCount());
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the map key, so this finds the exact view getItemViewType chose.
        if (mHeaderViews.get(viewType) != null) {
            return new ViewHolder(parent.getContext(), mHeaderViews.get(viewType));
        } else if (mFootViews.get(viewType) != null) {
            return new ViewHolder(parent.getContext(), mFootViews.get(viewType));
        }
        return mInnerAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (isHeaderViewPos(position) || isFooterViewPos(position)) {
            // Header and footer views are shown as they were added; nothing is bound to them.
            return;
        }
        mInnerAdapter.onBindViewHolder(holder, position - getHeadersCount());
    }

    @Override
    public int getItemCount() {
        return getHeadersCount() + getFootersCount() + getRealItemCount();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        WrapperUtils.onAttachedToRecyclerView(mInnerAdapter, recyclerView, new WrapperUtils.SpanSizeCallback() {
            @Override
            public int getSpanSize(GridLayoutManager layoutManager, GridLayoutManager.SpanSizeLookup oldLookup, int position) {
                if (isHeaderViewPos(position) || isFooterViewPos(position)) {
                    return layoutManager.getSpanCount();
                }
                // The earlier lookup works in inner positions; with 2 headers, position 3 is asked
                // as 1.
                return oldLookup != null ? oldLookup.getSpanSize(position - getHeadersCount()) : 1;
            }
        });
    }

    @Override
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        mInnerAdapter.onViewAttachedToWindow(holder);
        // The layout position counts headers, as the two range checks below expect.
        int position = holder.getLayoutPosition();
        if (isHeaderViewPos(position) || isFooterViewPos(position)) {
            WrapperUtils.setFullSpan(holder);
        }
    }

    private boolean isHeaderViewPos(int position) {
        return position < getHeadersCount();
    }

    private boolean isFooterViewPos(int position) {
        // Every position past the inner rows is a footer position.
        return position >= getHeadersCount() + getRealItemCount();
    }

    public void addHeaderView(View view) {
        // The key is size plus base, so after removeHeaderViews new headers start again at 100000.
        mHeaderViews.put(mHeaderViews.size() + BASE_ITEM_TYPE_HEADER, view);
    }

    public void addFootView(View view) {
        mFootViews.put(mFootViews.size() + BASE_ITEM_TYPE_FOOTER, view);
    }

    /**
     * Removes every header. Like addHeaderView it does not notify; the caller refreshes the list.
     */
    public void removeHeaderViews() {
        mHeaderViews.clear();
    }

    public boolean isContainsHeaderView(View view) {
        // SparseArrayCompat compares values with ==, so only the same View instance matches.
        return mHeaderViews.indexOfValue(view) >= 0;
    }

    /**
     * Maps a position of this adapter to the inner adapter's position. Header positions come out
     * negative.
     */
    public int adjustPosition(int position) {
        // With 2 headers, position 0 maps to -2 and position 2 maps to 0.
        return position - getHeadersCount();
    }

    public int getHeadersCount() {
        return mHeaderViews.size();
    }

    public int getFootersCount() {
        return mFootViews.size();
    }

    private int getRealItemCount() {
        // Read live, so the counts and ranges follow the inner adapter after a notify.
        return mInnerAdapter.getItemCount();
    }
}
