/*
 * Shows step-by-step guides for changing system settings, loaded as JSON from the URL passed in
 * the launching intent. A background fetch is parsed on the main thread into a map from version
 * string to a list of HelpSetting entries, and one tab is added per version. The selected tab's
 * list fills a looping banner pager. Tapping a page, or the shortcut button for the page in view,
 * opens the settings screen or app activity that the entry describes. The views must be set up
 * before the fetch starts, because parsing adds tabs and the pager must already exist to receive
 * data.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.MyImageLoader;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.HelpSetting;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.widget.CirclePageIndicator;
import com.wellelio.nutapp.ui.common.widget.LoopViewPager;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class PermissionHelpActivity extends BaseActivity {

    /**
     * List currently shown by the pager, cleared and refilled by updateAdapterData. The shortcut
     * button indexes it with the pager's current item, so it must hold the same elements in the
     * same order as the adapter's list.
     */
    private List<HelpSetting> mHelpSettings = new ArrayList<>();
    /**
     * Keys are the "version" strings that also become tab titles. The tab listener looks entries
     * up by tab text, so a key and its tab title must match exactly. Stays empty until a fetch
     * finishes, then is replaced as a whole.
     */
    private Map<String, List<HelpSetting>> mHelpSettingMap = new HashMap<>();

    private LoopViewPager mViewPager;
    private TabLayout mTabLayout;

    private HelpPagerAdapter mHelpPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission_help);
        // Both view setups run before the fetch below, because its callback adds tabs to
        // mTabLayout and sets adapters on mViewPager.
        initView();
        initHelpSettingView();

        Intent intent = getIntent();
        if (intent != null) {
            setDefaultTitle(intent.getStringExtra("title_name"));
            String url;
            // Only a non-empty permission_url loads anything. Without one, the pager keeps its
            // null-list adapter (count 0) and no tabs exist.
            if (!TextUtils.isEmpty(url = intent.getStringExtra("permission_url"))) {
                fetchUrlTextToUpdateView(url);
            }
        }
    }

    private void initView() {
        findViewById(R.id.tv_help_center_more).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", Config.URL_OPEN_PERMISSION);
                showActivity(intent);
            }
        });

        findViewById(R.id.tv_help_center_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PermissionHelpActivity.this, JumpWebViewActivity.class);
                // The access token is appended to the feedback URL. With no logged-in user, the
                // intent is started with no "URL" extra.
                User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    String url = Config.URL_FEEDBACK;
                    url += user.accessToken;
                    intent.putExtra("URL", url);
                }
                showActivity(intent);
            }
        });
    }

    /**
     * Maps the fully qualified Settings constant names that the JSON carries as strings to real
     * intents. For example, "android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS" with
     * packageName "a.b" gives that action with data "package:a.b". Any exception from building or
     * starting the intent is logged through Timber and not rethrown.
     */
    private void showAction(String actionName, String packageName) {
        try {
            Intent intent = null;
            switch (actionName) {
                case "android.provider.Settings.ACTION_SETTINGS":
                    intent = new Intent(Settings.ACTION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS":
                    intent = new Intent(Settings.ACTION_MANAGE_ALL_APPLICATIONS_SETTINGS);
                    break;
                case "android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS":
                    intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    break;
                default:
                    break;
            }

            // The package URI is attached only when a known action matched and a package name was
            // given.
            if (intent != null && !TextUtils.isEmpty(packageName)) {
                Uri uri = Uri.fromParts("package", packageName, null);
                intent.setData(uri);
            }

            startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Starts the launcher entry of another package. Errors from the lookup or the start are logged
     * rather than thrown.
     */
    private void showActivity(String packageName) {
        try {
            startActivity(getPackageManager().getLaunchIntentForPackage(packageName));
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    /**
     * Opens a specific activity of another package, with activityDir used as the class name of the
     * ComponentName.
     */
    private void showActivity(String packageName, String activityDir) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, activityDir));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            Timber.e(e);
        }
    }

    private void initHelpSettingView() {
        mTabLayout = findViewById(R.id.tab_title);
        // Selecting a tab swaps the pager to the list stored under that tab's text. The swap is
        // skipped while the map is still empty or when the title has no entry.
        mTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (tab != null && tab.getText() != null && !mHelpSettingMap.isEmpty()) {
                    String title = tab.getText().toString();
                    List<HelpSetting> helpSettings = mHelpSettingMap.get(title);
                    if (helpSettings != null && !helpSettings.isEmpty()) {
                        updateAdapterData(helpSettings);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });

        mViewPager = findViewById(R.id.lvp_banner);
        CirclePageIndicator mCirclePageIndicator = findViewById(R.id.cpi_indicator);
        // A null list makes getCount return 0, so the pager stays empty until data arrives.
        mHelpPagerAdapter = new HelpPagerAdapter(this, null);
        mViewPager.setAdapter(mHelpPagerAdapter);
        mViewPager.setBoundaryCaching(true);
        mCirclePageIndicator.setViewPager(mViewPager);

        findViewById(R.id.btn_shortcut).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mViewPager != null) {
                    int currentItem = mViewPager.getCurrentItem();
                    if (mHelpSettings != null && !mHelpSettings.isEmpty()) {
                        // Acts on the entry for the page now in view, the same entry a tap on that
                        // page would use.
                        helpQuickSetup(mHelpSettings.get(currentItem));
                    }
                }
            }
        });
    }

    private void fetchUrlTextToUpdateView(String url) {
        // Shown here and hidden in the main-thread callback once the response is in.
        LoadingDialogFragment.show(this);
        // A new single-thread executor serves each call. Calling shutdown after execute still lets
        // the queued task run, then lets the thread end.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        executorService.execute(() -> {
            String responseText = GeneralUtil.getContentFromUrl(url);
            // Tabs and pager are views, so parsing and every update are posted back to the main
            // looper.
            mainThreadHandler.post(() -> {
                LoadingDialogFragment.hide(PermissionHelpActivity.this);
                // Parsing adds tabs while mHelpSettingMap still holds the old, empty map. The
                // automatic selection of the first added tab is therefore ignored by the listener,
                // and updateHelpSettingView fills the pager once the new map is assigned.
                mHelpSettingMap = parseHelpSettingMapAndAddTab(responseText);
                updateHelpSettingView();
                if (mTabLayout != null && !mHelpSettingMap.isEmpty()) {
                    // Picks the last tab added; for example, three distinct versions give tabs 0
                    // to 2, and tab 2 is selected. With a single tab it is already selected, so
                    // this only reaches the empty reselect callback.
                    TabLayout.Tab tabAt = mTabLayout.getTabAt(mHelpSettingMap.size() - 1);
                    if (tabAt != null) {
                        tabAt.select();
                    }
                }
            });
        });
        executorService.shutdown();
    }

    /**
     * Keeps only entries whose "manufacturer" equals Build.MANUFACTURER in lower case, so the JSON
     * must use lower case (for example "maker" for "Maker"). Each usable entry becomes one map
     * entry and one tab, in array order. A JSONException, such as a missing key or a non-object
     * element, stops the loop but returns the entries and tabs already added.
     */
    private Map<String, List<HelpSetting>> parseHelpSettingMapAndAddTab(String responseText) {
        Map<String, List<HelpSetting>> helpSettingMap = new HashMap<>();
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            if (jsonArray != null && jsonArray.length() > 0) {
                String defaultVersion = "";
                String defaultSettings = "";
                for (int i=0 ; i<jsonArray.length() ; i++) {
                    JSONObject jsonItem = (JSONObject) jsonArray.get(i);
                    String manufacturer = jsonItem.getString("manufacturer");

                    if (manufacturer.equals(Build.MANUFACTURER.toLowerCase())) {
                        String version = jsonItem.getString("version");
                        String settings = jsonItem.getString("settings");

                        // Entries with an empty version or settings string are skipped, so they
                        // add neither a map entry nor a tab.
                        if (TextUtils.isEmpty(settings) || TextUtils.isEmpty(version)) {
                            continue;
                        }

                        // "settings" is itself a JSON string that GsonHelper turns into the list.
                        // A null or empty result adds no tab.
                        List<HelpSetting> helpSettings = GsonHelper.getSettingListFromJsonString(settings);
                        if (helpSettings != null && !helpSettings.isEmpty()) {
                            helpSettingMap.put(version, helpSettings);
                            addTabLayoutTab(version);
                        }
                    } else if (manufacturer.equals("default")) {
                        defaultVersion = jsonItem.getString("version");
                        defaultSettings = jsonItem.getString("settings");
                    }
                }

                // Fall back to the "default" entry when nothing matched this manufacturer
                if (helpSettingMap.isEmpty() && !TextUtils.isEmpty(defaultVersion) && !TextUtils.isEmpty(defaultSettings)) {
                    List<HelpSetting> helpSettings = GsonHelper.getSettingListFromJsonString(defaultSettings);
                    if (helpSettings != null && !helpSettings.isEmpty()) {
                        helpSettingMap.put(defaultVersion, helpSettings);
                        addTabLayoutTab(defaultVersion);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return helpSettingMap;
    }

    /**
     * Fills the pager from whichever tab is selected. With no selection, getSelectedTabPosition
     * returns -1 and getTabAt gives null, so nothing changes.
     */
    private void updateHelpSettingView() {
        if (!mHelpSettingMap.isEmpty()) {
            int position = mTabLayout.getSelectedTabPosition();
            TabLayout.Tab tabAt = mTabLayout.getTabAt(position);
            if (tabAt != null && tabAt.getText() != null) {
                String title = tabAt.getText().toString();
                List<HelpSetting> helpSettings = mHelpSettingMap.get(title);
                if (helpSettings != null && !helpSettings.isEmpty()) {
                    updateAdapterData(helpSettings);
                }
            }
        }
    }

    private void addTabLayoutTab(String tabTitle) {
        if (mTabLayout != null && !TextUtils.isEmpty(tabTitle)) {
            mTabLayout.addTab(mTabLayout.newTab().setText(tabTitle));
        }
    }

    /**
     * Replaces the pager content by setting a new adapter instead of notifying the old one.
     * removeAllViews drops the pages the previous adapter attached.
     */
    private void updateAdapterData(List<HelpSetting> helpSettings) {
        if (helpSettings != null && !helpSettings.isEmpty()) {
            if (mHelpPagerAdapter != null) {
                mHelpSettings.clear();
                mViewPager.removeAllViews();
            }

            if (mHelpSettings == null) {
                mHelpSettings = new ArrayList<>();
            }
            mHelpSettings.addAll(helpSettings);
            // The adapter holds the caller's list, while mHelpSettings is a separate list with the
            // same elements. A later clear of mHelpSettings therefore never empties the adapter's
            // data.
            mHelpPagerAdapter = new HelpPagerAdapter(this, helpSettings);
            mViewPager.setAdapter(mHelpPagerAdapter);
        }
    }

    /**
     * Builds one page per HelpSetting, with a banner image and a title, and a tap on a page runs
     * helpQuickSetup for that entry.
     */
    private class HelpPagerAdapter extends PagerAdapter {

        private LayoutInflater mLayoutInflater;
        private List<HelpSetting> mSettings;

        private HelpPagerAdapter(Context context, List<HelpSetting> settings) {
            mLayoutInflater = LayoutInflater.from(context);
            mSettings = settings;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = mLayoutInflater.inflate(R.layout.item_help_setting, container, false);
            ImageView banner = layout.findViewById(R.id.iv_help_setting);
            TextView settingTitle = layout.findViewById(R.id.tv_help_setting_title);

            // Only when data exists is the page attached to the container and given a click
            // listener.
            if (mSettings != null && !mSettings.isEmpty()) {
                HelpSetting setting = mSettings.get(position);
                MyImageLoader.loadPic(banner, setting.picUrl, R.drawable.img_banner_empty);
                settingTitle.setText(setting.title);
                container.addView(layout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        helpQuickSetup(setting);
                    }
                });
            }
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its own view, as instantiateItem returns the layout
            // itself.
            return view == object;
        }

        @Override
        public int getCount() {
            return mSettings == null ? 0 : mSettings.size();
        }

    }

    /**
     * An actionName takes precedence. Otherwise a packageName opens either its launcher entry or,
     * when activityDir is set, that component. For example, an empty action with package "p" and
     * activityDir "p.A" opens p/p.A. With neither field set, nothing happens.
     */
    private void helpQuickSetup(HelpSetting setting) {
        if (setting != null) {
            if (!TextUtils.isEmpty(setting.actionName)) {
                showAction(setting.actionName, setting.packageName);
            } else if (!TextUtils.isEmpty(setting.packageName)) {
                if (TextUtils.isEmpty(setting.activityDir)) {
                    showActivity(setting.packageName);
                } else {
                    showActivity(setting.packageName, setting.activityDir);
                }
            }
        }
    }
}
