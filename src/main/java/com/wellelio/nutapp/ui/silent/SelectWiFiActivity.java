package com.wellelio.nutapp.ui.silent;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.entity.WiFiItemInfo;
import com.wellelio.nutapp.entity.WifiRegion;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks the silent Wi-Fi networks of one slot (extra "WIFIConf": home, company or other) from
 * those already chosen, the one connected now, those the phone knows and those it sees.
 */
public class SelectWiFiActivity extends BaseActivity {

    private String mWifiConf;
    private User mUser;
    private final List<WiFiItemInfo> mWiFiItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setDefaultTitle(R.string.silent_select_wifi_title);

        mWifiConf = getIntent().getStringExtra("WIFIConf");
        mUser = checkNotNull(MyUserManager.getInstance().getUser());
        if (mUser == null) {
            return;
        }
        List<String> chosen = mUser.getSafeRegion(mWifiConf);
        if (chosen != null) {
            for (String ssid : chosen) {
                addWiFiItem(ssid, true);
            }
        }
        addWiFiItem(GeneralUtil.getCurrentSSID(this), false);
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        if (configs != null) {
            for (WifiConfiguration config : configs) {
                addWiFiItem(config.SSID, false);
            }
        }
        List<ScanResult> results = wifiManager.getScanResults();
        if (results != null) {
            for (ScanResult result : results) {
                addWiFiItem(result.SSID, false);
            }
        }

        RecyclerView rvList = findViewById(R.id.rv_list);
        rvList.setLayoutManager(new LinearLayoutManager(this));
        CommonAdapter<WiFiItemInfo> adapter = new CommonAdapter<WiFiItemInfo>(this, R.layout.item_repeat_times_list, mWiFiItems) {
            @Override
            protected void convert(ViewHolder holder, WiFiItemInfo info, int position) {
                CheckedTextView textView = (CheckedTextView) holder.itemView;
                textView.setText(info.getWifiSSID());
                textView.setChecked(info.isChecked());
            }
        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                WiFiItemInfo info = mWiFiItems.get(position);
                info.setChecked(!info.isChecked());
                adapter.notifyItemChanged(position);
                saveWiFiRegion();
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        rvList.setAdapter(adapter);
    }

    /**
     * Known networks carry their name in quotes, and a hidden or unknown one has none; each name
     * is listed once.
     */
    private void addWiFiItem(String ssid, boolean checked) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            ssid = ssid.substring(1, ssid.length() - 1);
        }
        if (TextUtils.isEmpty(ssid) || WifiManager.UNKNOWN_SSID.equals(ssid)) {
            return;
        }
        for (WiFiItemInfo info : mWiFiItems) {
            if (ssid.equals(info.getWifiSSID())) {
                return;
            }
        }
        mWiFiItems.add(new WiFiItemInfo(ssid, checked));
    }

    /**
     * Each tap is saved at once; the screen is left with back.
     */
    private void saveWiFiRegion() {
        ArrayList<String> ssids = new ArrayList<>();
        for (WiFiItemInfo info : mWiFiItems) {
            if (info.isChecked()) {
                ssids.add(info.getWifiSSID());
            }
        }
        WifiRegion region = mUser.getWifiRegionFormJson();
        if ("home".equals(mWifiConf)) {
            region.home = ssids;
        } else if ("company".equals(mWifiConf)) {
            region.company = ssids;
        } else if ("other".equals(mWifiConf)) {
            region.other = ssids;
        }
        mUser.setSafeRegion(GsonHelper.getInstance().toJson(region));
        SilentModeSettingsActivity.updateOrSyncUser(this, mUser);
    }
}
