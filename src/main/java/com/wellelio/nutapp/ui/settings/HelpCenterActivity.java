/*
 * Shows a help-center screen whose article lists come from a JSON index fetched over the network.
 * onCreate wires the header and two link rows, then parseDataFromUrl downloads the index on a
 * worker thread and hands the text back to the main thread. There parseHelpCenterMap groups the
 * entries by section title, and parseIndexDataAndView fills up to three prebuilt RecyclerViews,
 * one per section. Tapping an article opens its Markdown URL in MarkdownActivity.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.HelpCenter;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.common.MarkdownActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.HeaderAndFooterWrapper;
import com.wellelio.nutapp.ui.common.widget.MaxRecyclerView;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.GeneralUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HelpCenterActivity extends BaseActivity {
    /**
     * Maps each section title to its articles, kept in the order the index lists them; the whole
     * map is replaced each time an index is parsed.
     */
    private Map<String, List<HelpCenter>> mHelpCenterMap;

    public HelpCenterActivity() {
        this.mHelpCenterMap = new LinkedHashMap<String, List<HelpCenter>>();
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_help_center);
        this.setDefaultTitle(R.string.more_list_features);
        this.initView();
        // The fetch is asynchronous, so the lists stay empty until the download finishes and its
        // result is posted back.
        this.parseDataFromUrl("https://help.example/help-center/app/help-center-index-cn.json");
    }

    private void initView() {
        // The header area acts as a back control: tapping it closes the screen.
        this.findViewById(R.id.fl_beginner_guide_header).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                HelpCenterActivity.this.finish();
            }
        });
        this.findViewById(R.id.tv_help_center_more).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                intent.putExtra("URL", Config.URL_INTRODUCTION);
                HelpCenterActivity.this.showActivity(intent);
            }
        });
        this.findViewById(R.id.tv_help_center_feedback).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                final Intent intent = new Intent(HelpCenterActivity.this, JumpWebViewActivity.class);
                // The feedback URL is the base feedback address with the current user's access
                // token appended; with no signed-in user the intent is sent without any URL extra.
                final User user = MyUserManager.getInstance().getUser();
                if (user != null) {
                    intent.putExtra("URL", Config.URL_FEEDBACK + user.accessToken);
                }
                HelpCenterActivity.this.showActivity(intent);
            }
        });
    }

    private void initRecyclerView(final int resId, final String headerContent, final List<HelpCenter> data) {
        // A section is shown only with a positive view id, a non-empty title and a non-empty list;
        // otherwise the view is left untouched and stays blank.
        if (resId > 0 && !TextUtils.isEmpty(headerContent) && data != null && data.size() > 0) {
            final MaxRecyclerView recyclerView = this.findViewById(resId);
            recyclerView.setHasFixedSize(true);
            recyclerView.setNestedScrollingEnabled(false);
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
            recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
            final CommonAdapter<HelpCenter> adapter = new CommonAdapter<HelpCenter>(this, R.layout.item_list_help_center, data) {
                protected void convert(final ViewHolder holder, final HelpCenter item, final int position) {
                    holder.setText(R.id.tv_help_title, item.title);
                }
            };
            adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
                public void onItemClick(final View view, final RecyclerView.ViewHolder holder, int position) {
                    // the first position belongs to the header view
                    --position;
                    // Because the header takes position 0, a tap on the header becomes -1 and is
                    // rejected here, while adapter position 3 maps to data index 2.
                    if (data != null && position >= 0 && position < data.size()) {
                        final HelpCenter helpCenter = data.get(position);
                        if (helpCenter != null) {
                            HelpCenterActivity.this.gotoHelpDetail(helpCenter.markdownUrl);
                        }
                    }
                }

                // Returning false leaves long presses unconsumed.
                public boolean onItemLongClick(final View view, final RecyclerView.ViewHolder holder, final int position) {
                    return false;
                }
            });
            // The wrapper places the section header above the items, which is why click positions
            // are shifted by one.
            final HeaderAndFooterWrapper headerAndFooterWrapper = new HeaderAndFooterWrapper(adapter);
            final View header = View.inflate(this, R.layout.view_help_center_header, null);
            if (header instanceof FrameLayout) {
                final FrameLayout frameLayout = (FrameLayout) header;
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height, so the header spans
                // the list and grows with its text.
                frameLayout.setLayoutParams(new FrameLayout.LayoutParams(-1, -2));
                final TextView headerContentView = frameLayout.findViewById(R.id.tv_header_content);
                if (headerContentView != null) {
                    headerContentView.setText(headerContent);
                }
            }
            headerAndFooterWrapper.addHeaderView(header);
            recyclerView.setAdapter(headerAndFooterWrapper);
        }
    }

    private void gotoHelpDetail(final String markdownUrl) {
        // Items with no Markdown URL do nothing when tapped.
        if (!TextUtils.isEmpty(markdownUrl)) {
            final Intent intent = new Intent(this, MarkdownActivity.class);
            intent.putExtra("title_name", this.getString(R.string.more_list_features));
            intent.putExtra("markdown_url", markdownUrl);
            this.showActivity(intent);
        }
    }

    private void parseIndexDataAndView(final String jsonString) {
        // parseHelpCenterMap always returns a map, so an unusable index simply leaves all three
        // lists blank.
        this.mHelpCenterMap = this.parseHelpCenterMap(jsonString);
        if (this.mHelpCenterMap != null && !this.mHelpCenterMap.isEmpty()) {
            int tag = 0;
            // Keys with empty titles are skipped without advancing tag, so the first three
            // non-empty titles go to lists one, two and three in order, and every later section is
            // skipped once tag reaches 3. For titles "", "A", "B", "C", "D": A fills list one, B
            // list two, C list three, and D is dropped.
            for (final String key : this.mHelpCenterMap.keySet()) {
                if (TextUtils.isEmpty(key)) {
                    continue;
                }
                if (tag == 0) {
                    this.initRecyclerView(R.id.rv_list_one, key, this.mHelpCenterMap.get(key));
                } else if (tag == 1) {
                    this.initRecyclerView(R.id.rv_list_two, key, this.mHelpCenterMap.get(key));
                } else {
                    if (tag != 2) {
                        continue;
                    }
                    this.initRecyclerView(R.id.rv_list_three, key, this.mHelpCenterMap.get(key));
                }
                // tag advances even when initRecyclerView rejects a section's data, so that list
                // stays empty rather than taking the next section.
                ++tag;
            }
        }
    }

    private void parseDataFromUrl(final String url) {
        // The loading dialog is shown before the download and hidden in the posted callback on the
        // main thread.
        LoadingDialogFragment.show(this);
        final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
        final Handler handler = new Handler(Looper.getMainLooper());
        // The network read runs on the executor's single thread, and the handler posts the result
        // to the main looper because views may only be changed there.
        singleExecutor.execute(() -> {
            if (!TextUtils.isEmpty(url)) {
                final String jsonString = GeneralUtil.getContentFromUrl(url);
                handler.post(() -> {
                    LoadingDialogFragment.hide(this);
                    this.parseIndexDataAndView(jsonString);
                });
            }
        });
        // shutdown lets the already queued download finish and then stops the thread, so each call
        // uses a one-off thread.
        singleExecutor.shutdown();
    }

    private Map<String, List<HelpCenter>> parseHelpCenterMap(final String jsonString) {
        final Map<String, List<HelpCenter>> result = new LinkedHashMap<String, List<HelpCenter>>();
        try {
            // The expected shape is an object with a "data" array whose items carry a string
            // "title" and a "helpList" string, which GsonHelper turns into HelpCenter items.
            final JSONObject jsonObject = new JSONObject(jsonString);
            final JSONArray dataArray = jsonObject.optJSONArray("data");
            if (dataArray != null && dataArray.length() > 0) {
                for (int i = 0; i < dataArray.length(); ++i) {
                    final JSONObject data = (JSONObject) dataArray.get(i);
                    // A missing title or helpList makes getString throw, which ends the whole
                    // loop; sections added before that point are still returned.
                    final String key = data.getString("title");
                    final String helpList = data.getString("helpList");
                    // Sections whose helpList is empty or parses to no items are left out.
                    if (TextUtils.isEmpty(helpList)) {
                        continue;
                    }
                    final List<HelpCenter> helps = GsonHelper.getHelpListFromJsonString(helpList);
                    if (helps == null || helps.isEmpty()) {
                        continue;
                    }
                    // A repeated title replaces the earlier list but keeps the earlier title's
                    // place in the LinkedHashMap order.
                    result.put(key, helps);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }
}
