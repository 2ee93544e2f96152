/*
 * Shows a swipeable set of intro pages whose layouts come from
 * UIBuildFlavorUtils.getGuidePageViewResId(), with a circle indicator bound to the pager. A start
 * button ends the guide. If Bluetooth is off, the start button first opens PermissionGuideActivity
 * for a result, and when that screen returns the guide goes on to MainActivity and finishes. If
 * Bluetooth is already on, it goes to MainActivity and finishes straight away.
 */
package com.wellelio.nutapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.UIBuildFlavorUtils;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.GuidePagerAdapter;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.ViewPagerFixed;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

public class GuidePageActivity extends BaseActivity {
    private static final int REQUEST_PERMISSION_GUIDE = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guide_page);
        initView();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request code is checked, so any result from the permission guide, including a
        // cancel, still leads to the main screen.
        if (REQUEST_PERMISSION_GUIDE == requestCode) {
            gotoMainActivity();
        }
    }

    private void initView() {
        List<View> viewPagerList = new ArrayList<>();
        List<Integer> guideList = UIBuildFlavorUtils.getGuidePageViewResId();
        // A null or empty list leaves viewPagerList empty, so the pager gets an adapter with no
        // pages.
        if (guideList != null && guideList.size() > 0) {
            for (int resId : guideList) {
                // Inflating with a null parent means each page's root layout params are not
                // applied until the pager adds the view.
                viewPagerList.add(LayoutInflater.from(this).inflate(resId,null));
            }
        }
        GuidePagerAdapter adapter = new GuidePagerAdapter(viewPagerList);
        ViewPagerFixed viewPager = findViewById(R.id.contentPager);
        viewPager.setAdapter(adapter);
        CirclePageIndicator mIndicator = findViewById(R.id.cpi_indicator);
        mIndicator.setViewPager(viewPager);

        findViewById(R.id.bt_guide_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!GeneralUtil.isBluetoothEnabled(GuidePageActivity.this)){
                    Intent intent=new Intent(GuidePageActivity.this,PermissionGuideActivity.class);
                    pushActivityForResult(intent,REQUEST_PERMISSION_GUIDE);
                }else {
                    gotoMainActivity();
                }
            }
        });
    }

    public void gotoMainActivity(){
        Intent intent = new Intent(this, MainActivity.class);
        startActivityCompat(intent);
        // Finishing removes the guide from the back stack, so Back from the main screen does not
        // return here.
        finish();
    }
}
