/*
 * Shows a device's battery history as a vertical timeline, where each row gets a formatted time, a
 * colored marker chosen by battery level and a "label: N%" line. The rows live in one list that
 * the adapter holds by reference. A ViewModel built for the device id from the launch intent
 * publishes records through LiveData, and the observer replaces that list's contents and refreshes
 * the load-more wrapper around the adapter. initView must run before initData because the observer
 * uses the wrapper.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.LoadMoreWrapper;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.viewmodel.BatteryRecordViewModel;

import java.util.ArrayList;
import java.util.List;

public class BatteryListActivity extends BaseActivity {

    /**
     * This same list instance is handed to the adapter, so it must be changed in place rather than
     * reassigned.
     */
    private ArrayList<BatteryRecord> mDatas = new ArrayList<>();
    private LoadMoreWrapper mLoadMoreWrapper;
    private String mDeviceId;
    private View mLoadingMore;
    private BatteryRecordViewModel mBatteryRecordViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setDefaultTitle(R.string.about_device_battery_level);
        Intent intent = checkNotNull(getIntent());
        // This is null when the extra is absent; it is passed as-is into the ViewModel factory.
        mDeviceId = intent.getStringExtra("device_id");
        initView();
        initData();
    }

    private void initView() {
        RecyclerView recyclerview = findViewById(R.id.rv_list);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerview.setLayoutManager(linearLayoutManager);
        CommonAdapter adapter = new CommonAdapter<BatteryRecord>(this, R.layout.item_list_battery_record, mDatas) {
            @Override
            protected void convert(ViewHolder holder, BatteryRecord batteryRecord, int position) {
                holder.setText(R.id.tv_battery_record_time, FormatUtils.convertSec2Str(batteryRecord.createTime));

                TimelineView timelineView = holder.getView(R.id.tlv_timeline);
                int drawableId;

                // Levels of 90 and up use c8, 60–89 gray, 10–59 c11 and below 10 red; a level of
                // 75 fails the first test and gets the gray circle.
                if (batteryRecord.batteryLevel >= 90) {
                    drawableId = R.drawable.shape_circle_c8;

                } else if (batteryRecord.batteryLevel >= 60) {    // 灰色
                    drawableId = R.drawable.shape_circle_gray;

                } else if (batteryRecord.batteryLevel >= 10) {
                    drawableId = R.drawable.shape_circle_c11;

                } else {                            // 红色
                    drawableId = R.drawable.shape_circle_red;
                }
                timelineView.setMarker(ContextCompat.getDrawable(BatteryListActivity.this, drawableId));
                // Uses this inner adapter's count, which excludes the wrapper's footer, so the
                // library can tell first, middle and last rows apart and draw the line ends to
                // match.
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));
                // For level 45 this yields the battery-level label followed by ": 45%"; the
                // doubled percent sign prints a literal one.
                String levelStr = String.format("%s: %s%%", getString(R.string.about_device_battery_level),
                        batteryRecord.batteryLevel);
                holder.setText(R.id.tv_battery_record_text, levelStr);
            }
        };

        mLoadMoreWrapper = new LoadMoreWrapper(adapter);
        mLoadingMore = LayoutInflater.from(this).inflate(R.layout.view_loading_more, recyclerview, false);
        mLoadMoreWrapper.setLoadMoreView(mLoadingMore);
        mLoadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Only hides the footer and fetches no further page, since the observer delivers
                // the full list.
                mLoadingMore.setVisibility(View.GONE);

            }
        });
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Guards against a stale position after the list has been replaced.
                if (mDatas == null || position < 0 || position >= mDatas.size()) {
                    return;
                }
                BatteryRecord record = mDatas.get(position);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerview.setAdapter(mLoadMoreWrapper);
    }

    private void initData() {
        BatteryRecordViewModel.Factory factory = new BatteryRecordViewModel.Factory(getApplication(), mDeviceId);
        // The provider keeps the ViewModel across configuration changes, so the factory's device
        // id only matters on first creation.
        mBatteryRecordViewModel = new ViewModelProvider(this, factory).get(BatteryRecordViewModel.class);
        mBatteryRecordViewModel.getObservableBatteryRecords().observe(this, new Observer<List<BatteryRecord>>() {
            @Override
            public void onChanged(List<BatteryRecord> datas) {
                // Null or empty updates are ignored, which leaves the previous rows on screen.
                if (datas == null || datas.isEmpty()) {
                    return;
                }
                if (mDatas == null) {
                    mDatas = new ArrayList<>();
                }
                // Clearing and refilling the list keeps the adapter's reference to it valid.
                mDatas.clear();
                mDatas.addAll(datas);
                // Notifying the wrapper rather than the inner adapter keeps the footer position in
                // step with the rows.
                mLoadMoreWrapper.notifyDataSetChanged();
            }
        });
    }
}
