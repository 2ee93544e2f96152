/*
 * Wraps one inflated row view for the common adapters and the wrappers. getView finds a child by
 * id on first use and caches it, so later binds of a reused holder skip findViewById. Every setter
 * goes through getView and returns this, so calls chain in one statement.
 */
package com.wellelio.nutapp.ui.common.adapter.recyclerview.base;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Row holder of the common adapters. Views are looked up by id once and then kept, and the setters
 * address a child view by its id.
 */
public class ViewHolder extends RecyclerView.ViewHolder {
    /**
     * Keyed by view id and tied to this itemView. It stays valid for every bind of the reused
     * holder because the row's children do not change.
     */
    private final SparseArray<View> mViews = new SparseArray<>();
    /**
     * Used only to turn colour resource ids into colour ints in setTextColorRes.
     */
    private final Context mContext;

    public ViewHolder(Context context, View itemView) {
        super(itemView);
        mContext = context;
    }

    /**
     * Inflates the row layout into the parent's layout params without attaching it.
     */
    public static ViewHolder createViewHolder(Context context, ViewGroup parent, int layoutId) {
        // Passing the parent supplies layout params, so the layout's own width and height apply.
        // The false flag leaves adding the view to RecyclerView.
        View itemView = LayoutInflater.from(context).inflate(layoutId, parent, false);
        return new ViewHolder(context, itemView);
    }

    /**
     * The cast is unchecked: T comes from the caller's assignment, so a wrong view type fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T getView(int viewId) {
        View view = mViews.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            mViews.put(viewId, view);
        }
        return (T) view;
    }

    public ViewHolder setText(int viewId, String text) {
        TextView tv = getView(viewId);
        tv.setText(text);
        return this;
    }

    public ViewHolder setTextColor(int viewId, int textColor) {
        TextView tv = getView(viewId);
        tv.setTextColor(textColor);
        return this;
    }

    public ViewHolder setTextColorRes(int viewId, int textColorRes) {
        // Resolves the resource with this holder's context, then reuses setTextColor for the
        // lookup and the call.
        return setTextColor(viewId, ContextCompat.getColor(mContext, textColorRes));
    }

    public ViewHolder setImageResource(int viewId, int resId) {
        ImageView view = getView(viewId);
        view.setImageResource(resId);
        return this;
    }

    /**
     * true shows the view, false makes it GONE.
     */
    public ViewHolder setVisible(int viewId, boolean visible) {
        // GONE rather than INVISIBLE, so a hidden view frees its space and the row lays out
        // without it.
        getView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public ViewHolder setChecked(int viewId, boolean checked) {
        // Typed as Checkable, so any checkable view works here, not only compound buttons.
        Checkable view = getView(viewId);
        view.setChecked(checked);
        return this;
    }

    public ViewHolder setOnClickListener(int viewId, View.OnClickListener listener) {
        getView(viewId).setOnClickListener(listener);
        return this;
    }

    public ViewHolder setOnCheckedChangeListener(int viewId,
                                                 CompoundButton.OnCheckedChangeListener listener) {
        // CompoundButton calls this listener when setChecked changes the state. On a reused
        // holder, a listener from the previous bind still fires during setChecked unless it is
        // replaced first.
        CompoundButton view = getView(viewId);
        view.setOnCheckedChangeListener(listener);
        return this;
    }
}
