/*
 * Lists contact entries from TargetUtils in a RecyclerView, with markdown about-us text in a
 * footer. initData fills mDatas before initView builds the CommonAdapter over that list. Tapping a
 * row passes its name and info to GeneralUtil.copyToClipboard. The adapter is wrapped in
 * HeaderAndFooterWrapper so the footer view comes after the contact rows.
 */
package com.wellelio.nutapp.ui.settings;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.ContactInfo;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;
import com.zzhoujay.richtext.RichText;

import java.util.ArrayList;
import java.util.List;

public class ContactUsActivity extends BaseActivity {

    /**
     * The list given to the adapter; the click handler looks up entries in it by position.
     */
    private ArrayList<ContactInfo> mDatas = new ArrayList<ContactInfo>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setDefaultTitle(R.string.about_list_contact);
        // Order matters: initView creates the adapter over mDatas, so the data must be loaded
        // first.
        initData();
        initView();
    }

    private void initData() {
        List<ContactInfo> infos = TargetUtils.contactInfoList(this);
        mDatas.addAll(infos);
    }

    private void initView() {
        RecyclerView aboutUsRecyclerView = findViewById(R.id.rv_list);
        aboutUsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        aboutUsRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        CommonAdapter commonAdapter = new CommonAdapter<ContactInfo>(this, R.layout.item_list_cell, mDatas) {
            @Override
            protected void convert(ViewHolder holder, ContactInfo contactInfo, int position) {
                // Each cell shows the contact's name as the title and its info as the detail.
                holder.setText(R.id.tv_title, contactInfo.name);
                holder.setText(R.id.tv_detail, contactInfo.info);
            }
        };
        commonAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Positions outside the list are ignored, so an out-of-range index never reaches
                // get.
                if (mDatas != null && position >= 0 && position < mDatas.size()) {
                    ContactInfo info = mDatas.get(position);
                    if (info != null) {
                        // Null entries are skipped; otherwise the name and info are passed in that
                        // order.
                        GeneralUtil.copyToClipboard(ContactUsActivity.this, info.name, info.info);
                    }
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returns false, so long presses are not consumed.
                return false;
            }
        });
        HeaderAndFooterWrapper headerAndFooterWrapper = new HeaderAndFooterWrapper(commonAdapter);
        // Inflated with no parent, so the root view gets no layout params from XML. The params are
        // set below so the footer spans the full width with wrap-content height.
        View footerView = View.inflate(this, R.layout.view_about_us_footer, null);
        if (footerView instanceof FrameLayout) {
            FrameLayout layout = (FrameLayout) footerView;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.setLayoutParams(layoutParams);
            // Loads "aboutUsCN.md" when GeneralUtil.isChinese is true, otherwise "aboutUsEN.md".
            String assetResContent = GeneralUtil.getAssetResContent(this, GeneralUtil.isChinese(this) ? "aboutUsCN.md" : "aboutUsEN.md");
            TextView aboutUsContent = footerView.findViewById(R.id.tv_about_us);
            // The markdown is rendered only when the content loaded and the TextView exists.
            // Otherwise the footer keeps its layout defaults.
            if (!TextUtils.isEmpty(assetResContent) && aboutUsContent != null) {
                RichText.fromMarkdown(assetResContent)
                        .singleLoad(false)
                        .autoPlay(true)
                        .into(aboutUsContent);
            }
        }
        // The footer is added even when it is not a FrameLayout, just without the params and the
        // markdown.
        headerAndFooterWrapper.addFootView(footerView);
        aboutUsRecyclerView.setAdapter(headerAndFooterWrapper);
    }
}
