/*
 * Same pager-and-indicator screen as the beginner guide, but the tips come from the "tips"
 * parcelable list extra of the launching intent instead of being built here. onCreate sets an
 * empty adapter first, then replaces it with one over the received list. With no intent or no
 * extra, the pager keeps zero pages.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.BeginnerGuideTip;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.ViewPagerFixed;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class BeginnerGuideDetailActivity extends BaseActivity {

    private ViewPagerFixed mViewPager;
    private List<BeginnerGuideTip> mTips = new ArrayList<>();
    private TipPagerAdapter mTipAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_detail);
        setDefaultTitle(R.string.beginner_guide_title);
        initView();
        Intent intent = getIntent();
        List<BeginnerGuideTip> tips = null;
        if (intent != null) {
            // getParcelableArrayListExtra returns null when the extra is missing, and
            // updateAdapterData treats that as no data.
            tips = intent.getParcelableArrayListExtra("tips");
        }
        updateAdapterData(tips);
    }

    private void initView() {
        mViewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator circlePageIndicator = findViewById(R.id.cpi_indicator);
        mTipAdapter = new TipPagerAdapter(this, null);
        mViewPager.setAdapter(mTipAdapter);
        circlePageIndicator.setViewPager(mViewPager);
    }

    private void updateAdapterData(List<BeginnerGuideTip> tips) {
        // Without tips, the empty adapter from initView stays in place.
        if (tips == null || tips.isEmpty()) return;
        else {
            if (mTipAdapter != null) {
                mTips.clear();
                // Clears the pages added by the previous adapter before the new adapter is set.
                mViewPager.removeAllViews();
            }
            if (mTips == null) {
                mTips = new ArrayList<>();
            }
            mTips.addAll(tips);
            // The new adapter reads the received list itself, not the mTips copy.
            mTipAdapter = new TipPagerAdapter(this, tips);
            mViewPager.setAdapter(mTipAdapter);
        }
    }

    private class TipPagerAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;
        private List<BeginnerGuideTip> mTips;

        private TipPagerAdapter(Context context, List<BeginnerGuideTip> tips) {
            mLayoutInflater = LayoutInflater.from(context);
            mTips = tips;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // The page is added to the container only after it is filled. The same view is
            // returned as the key for isViewFromObject.
            View view = mLayoutInflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            ImageView ivTip = view.findViewById(R.id.iv_beginner_guide_tip);
            TextView tvTitle = view.findViewById(R.id.tv_beginner_guide_tip_title);
            TextView tvSubtitle = view.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            if (mTips == null || mTips.isEmpty()) {
                return view;
            }
            BeginnerGuideTip tip = mTips.get(position);
            // Picks the CN or EN drawable for each page, based on GeneralUtil.isChinese when the
            // page is created.
            int resId = GeneralUtil.isChinese(BeginnerGuideDetailActivity.this) ? tip.imageResIdCn : tip.imageResIdEn;
            ivTip.setImageResource(resId);
            tvTitle.setText(tip.title);
            tvSubtitle.setText(tip.subtitle);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // A null list counts as zero pages, which is the state before any intent data arrives.
            return mTips == null ? 0 : mTips.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }
    }
}
