/*
 * Shows a fixed four-page beginner guide in a swipeable pager with a circle page indicator.
 * onCreate first gives the pager an empty adapter and links the indicator to the pager. It then
 * builds the tip list from drawable and string resources and sets a new adapter holding that list.
 * The inner TipPagerAdapter inflates each page and picks each tip's Chinese or English image
 * through GeneralUtil.isChinese.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Context;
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

public class BeginnerGuideActivity extends BaseActivity {

    private ViewPagerFixed mViewPager;
    /**
     * The activity's own copy of the shown tips. The adapter reads the list passed to its
     * constructor, not this field.
     */
    private List<BeginnerGuideTip> mTips = new ArrayList<>();
    private TipPagerAdapter mTipAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beginner_guide_detail);
        setDefaultTitle(R.string.beginner_guide_title);
        initView();
        List<BeginnerGuideTip> tips = buildTipData();
        updateAdapterData(tips);
    }

    private void initView() {
        mViewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator circlePageIndicator = findViewById(R.id.cpi_indicator);
        // A null list gives a count of 0, so the pager and indicator can be linked before any data
        // exists.
        mTipAdapter = new TipPagerAdapter(this, null);
        mViewPager.setAdapter(mTipAdapter);
        circlePageIndicator.setViewPager(mViewPager);
    }

    /**
     * Each tip pairs a CN and an EN image with a localized title and subtitle. The order of the
     * four blocks is the page order.
     */
    private List<BeginnerGuideTip> buildTipData() {
        List<BeginnerGuideTip> tips = new ArrayList<>();
        {
            BeginnerGuideTip tip = new BeginnerGuideTip();
            tip.imageResIdCn = R.drawable.img_guideline1;
            tip.imageResIdEn = R.drawable.img_guideline1_en;
            tip.title = getString(R.string.beginner_guide_one_tip2_title);
            tip.subtitle = getString(R.string.beginner_guide_one_tip2_desc);
            tips.add(tip);
        }
        {
            BeginnerGuideTip tip = new BeginnerGuideTip();
            tip.imageResIdCn = R.drawable.img_guideline2;
            tip.imageResIdEn = R.drawable.img_guideline2_en;
            tip.title = getString(R.string.beginner_guide_two_tip1_title);
            tip.subtitle = getString(R.string.beginner_guide_two_tip1_desc);
            tips.add(tip);
        }
        {
            BeginnerGuideTip tip = new BeginnerGuideTip();
            tip.imageResIdCn = R.drawable.img_guideline3;
            tip.imageResIdEn = R.drawable.img_guideline3_en;
            tip.title = getString(R.string.beginner_guide_two_tip5_title);
            tip.subtitle = getString(R.string.beginner_guide_two_tip5_desc);
            tips.add(tip);
        }
        {
            BeginnerGuideTip tip = new BeginnerGuideTip();
            tip.imageResIdCn = R.drawable.img_guideline4;
            tip.imageResIdEn = R.drawable.img_guideline4_en;
            tip.title = getString(R.string.beginner_guide_two_tip7_title);
            tip.subtitle = getString(R.string.beginner_guide_two_tip7_desc);
            tips.add(tip);
        }

        return tips;
    }

    private void updateAdapterData(List<BeginnerGuideTip> tips) {
        // Null or empty input leaves the current adapter in place.
        if (tips == null || tips.isEmpty()) return;
        else {
            if (mTipAdapter != null) {
                mTips.clear();
                // Removes the pages created by the previous adapter before the new one is set.
                mViewPager.removeAllViews();
            }
            if (mTips == null) {
                mTips = new ArrayList<>();
            }
            mTips.addAll(tips);
            // Sets a new adapter built on the caller's list, rather than notifying the old one.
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
            View view = mLayoutInflater.inflate(R.layout.item_beginner_guide_tip, container, false);
            ImageView ivTip = view.findViewById(R.id.iv_beginner_guide_tip);
            TextView tvTitle = view.findViewById(R.id.tv_beginner_guide_tip_title);
            TextView tvSubtitle = view.findViewById(R.id.tv_beginner_guide_tip_subtitle);
            // With no tips, the inflated view is returned without being filled or added to the
            // container.
            if (mTips == null || mTips.isEmpty()) {
                return view;
            }
            BeginnerGuideTip tip = mTips.get(position);
            // The image is chosen per page at display time, while title and subtitle were already
            // resolved when the tip was built.
            int resId = GeneralUtil.isChinese(BeginnerGuideActivity.this) ? tip.imageResIdCn : tip.imageResIdEn;
            ivTip.setImageResource(resId);
            tvTitle.setText(tip.title);
            tvSubtitle.setText(tip.subtitle);
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The page key is the view itself, so the object can be removed from the container
            // directly.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mTips == null ? 0 : mTips.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            // Matches by identity, because instantiateItem returns the page view as its key.
            return view == o;
        }
    }
}
