/*
 * Lists help topics fetched from the account API for the client type and business code given in
 * the intent, and opens the chosen topic's link in JumpWebViewActivity. onCreate builds the
 * RecyclerView and adapter first, then starts the request. The response callback parses the first
 * entry of the data array into a MenuTip, uses its name as the title and appends one row per child
 * menu to mDatas, the list the adapter is bound to.
 */
package com.wellelio.nutapp.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MenuTip;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TipsListActivity extends BaseActivity {

    private CommonAdapter<TipsInfo> mAdapter;
    /**
     * Backing list handed to the adapter in initView; rows are added to it in place and the
     * adapter is then told to refresh, so the adapter must keep this same list.
     */
    private ArrayList<TipsInfo> mDatas = new ArrayList<>();

    /**
     * One row: title is shown, url is what a tap opens.
     */
    class TipsInfo {
        public String title;
        public String url;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);

        Intent intent = checkNotNull(getIntent());
        String appClientType = intent.getStringExtra("app_client");
        String bizCode = intent.getStringExtra("biz_code");

        // Must run before getMenuList, since parseMenuList uses mAdapter when the response
        // arrives.
        initView();
        getMenuList(appClientType, bizCode);
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(TipsListActivity.this));

        mAdapter = new CommonAdapter<TipsInfo>(this, R.layout.item_list_tips, mDatas) {
            @Override
            protected void convert(ViewHolder holder, TipsInfo tipsInfo, int position) {
                holder.setText(R.id.tv_title, tipsInfo.title);
            }
        };

        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores taps whose position falls outside the current list, such as position 3
                // when only 3 rows exist.
                if (mDatas == null || position < 0 || position >= mDatas.size()) {
                    return;
                }

                TipsInfo info = mDatas.get(position);
                if (info != null) {
                    gotoTipsView(info.url);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    private void gotoTipsView(String url) {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", url);
        pushActivity(intent);
    }

    private void getMenuList(String appClientType, String bizCode) {
        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi().getMenuList(appClientType, bizCode).enqueue(new ResultCallback() {
            @Override
            public void onResult(String json) {
                // Only a successful API result is parsed; the loading dialog is hidden after that,
                // after a failed result and after a network error alike.
                if (AppRetrofit.isApiReturnSuccess(json)) {
                    parseMenuList(json);
                }
                LoadingDialogFragment.hide(TipsListActivity.this);
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(TipsListActivity.this);
            }
        });
    }


    private void parseMenuList(String json) {
        JSONObject jsonObj = AppRetrofit.parseResponseToJson(json);
        if (jsonObj != null) {
            try {
                // Only element 0 of data is used and any further entries are ignored; an empty
                // array leaves the list and title unchanged.
                JSONArray menuListArrays = jsonObj.getJSONArray("data");
                if (menuListArrays != null && menuListArrays.length() > 0) {
                    MenuTip menuTip = GsonHelper.getClassFromJsonString(menuListArrays.getJSONObject(0).toString(), MenuTip.class);
                    setDefaultTitle(menuTip.name);
                    for (MenuTip subTip : menuTip.childMenuList) {
                        TipsInfo tipsInfo = new TipsInfo();
                        tipsInfo.title = subTip.name;
                        tipsInfo.url = subTip.webLink;
                        mDatas.add(tipsInfo);
                    }
                    mAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
