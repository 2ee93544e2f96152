/*
 * Pages a fixed list of views that are already inflated. Each view is also its own page key, so
 * isViewFromObject compares by identity.
 */
package com.wellelio.nutapp.ui.common.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * One page for each of the given, already inflated views.
 */
public class GuidePagerAdapter extends PagerAdapter {
    private final List<View> mViews;

    public GuidePagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view can have only one parent, so destroyItem must remove it before it is added again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
