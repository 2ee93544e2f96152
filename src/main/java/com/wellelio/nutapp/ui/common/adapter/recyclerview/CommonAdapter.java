/*
 * Adapts MultiItemTypeAdapter to a single layout by registering one delegate that accepts every
 * item and hands the binding to the subclass.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview;

import android.content.Context;

import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ItemViewDelegate;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;

import java.util.List;

/**
 * Single row type: every item is drawn with the one layout, and subclasses fill a row in convert.
 */
public abstract class CommonAdapter<T> extends MultiItemTypeAdapter<T> {

    public CommonAdapter(Context context, final int layoutId, List<T> datas) {
        super(context, datas);
        addItemViewDelegate(new ItemViewDelegate<T>() {
            @Override
            public int getItemViewLayoutId() {
                return layoutId;
            }

            @Override
            public boolean isForViewType(T item, int position) {
                // Accepting every item means this delegate is always the one chosen for any
                // position.
                return true;
            }

            @Override
            public void convert(ViewHolder holder, T t, int position) {
                // The qualified call reaches the adapter's abstract convert. A plain convert call
                // here would call the delegate's own method and recurse.
                CommonAdapter.this.convert(holder, t, position);
            }
        });
    }

    protected abstract void convert(ViewHolder holder, T t, int position);
}
