/*
 * Shows a device's location records as a timeline and fills in missing addresses by reverse
 * geocoding, one record at a time. A LiveData observer copies each non-empty record list into
 * mDatas in place, refreshes the list, and starts a lookup chain unless one is already running.
 * Each lookup callback writes its address into every nearby record without one and saves those
 * records. It then posts the next step on mHandler after 100 ms. The chain stops when no eligible
 * record remains, and onDestroy cancels any pending step. Tapping a row opens its detail screen.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.android.geopoint.GeoCoordinate;
import cn.bingerz.android.geopoint.GeoPoint;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.LoadMoreWrapper;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.viewmodel.LocationRecordViewModel;

import java.util.ArrayList;
import java.util.List;

public class LocationListActivity extends BaseActivity {

    private String mDeviceId;
    private LocationRecordViewModel mLocationRecordViewModel;
    private ArrayList<LocationRecord> mDatas = new ArrayList<>();
    private LoadMoreWrapper mLoadMoreWrapper;
    private View mLoadingMore;
    private GeocoderClient mGeocoderClient;
    /**
     * Coordinates of the last successful lookup; reGeocodeAddress sets them just before calling
     * updateAddress, which measures distances from them.
     */
    private double lastLatitude, lastLongitude;
    /**
     * Records whose lookup failed or returned no address; getRecordNeedGeocode skips them so the
     * chain cannot retry one endlessly.
     */
    private final List<LocationRecord> mGeocodeFailed = new ArrayList<>();
    /** True from a chain's first lookup until it finds no record left; a reload then starts no second chain. */
    private boolean mGeocoding;
    /**
     * Main-thread handler that paces the geocoding chain; nulled in onDestroy so a late callback
     * schedules nothing.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recyclerview);
        setDefaultTitle(R.string.title_location_record);

        Intent intent = checkNotNull(getIntent());
        mDeviceId = intent.getStringExtra("device_id");

        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending geoNextLocationRecord step so no lookup starts after the screen is
        // gone.
        mHandler.removeCallbacksAndMessages(null);
        mHandler = null;
        super.onDestroy();
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //adapter
        CommonAdapter<LocationRecord> adapter = new CommonAdapter<LocationRecord>(this, R.layout.item_list_location_record, mDatas) {

            @Override
            protected void convert(ViewHolder holder, LocationRecord locationRecord, int position) {
                // Spaces in the formatted time become line breaks, so date and time sit on
                // separate lines in the row.
                holder.setText(R.id.tv_location_record_time, FormatUtils.convertSec2Str(locationRecord.createTime).replace(" ", "\n"));

                TimelineView view = (TimelineView) holder.getView(R.id.tlv_timeline);
                view.setMarker(ContextCompat.getDrawable(LocationListActivity.this,convertValue2Image(locationRecord.type)));
                // The line shape depends on the row's position and the total count, so the first
                // and last rows draw differently from middle ones.
                view.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));

                holder.setText(R.id.tv_location_record_type, convertValue2Text(locationRecord.type));
                holder.setText(R.id.tv_location_record_text, locationRecord.locationAddress);
            }

        };

        //加载更多
        mLoadMoreWrapper = new LoadMoreWrapper(adapter);
        mLoadingMore = LayoutInflater.from(this).inflate(R.layout.view_loading_more, recyclerView, false);
        mLoadMoreWrapper.setLoadMoreView(mLoadingMore);
        mLoadMoreWrapper.setOnLoadMoreListener(new LoadMoreWrapper.OnLoadMoreListener() {
            @Override
            public void onLoadMoreRequested() {
                // Load-more only hides its footer; the list holds whatever the view model's single
                // query returned, and no further page is fetched.
                mLoadingMore.setVisibility(View.GONE);
            }
        });

        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                if (mDatas == null) {
                    return;
                }

                // Guards against a stale adapter position after mDatas has been refilled.
                if (position < 0 || position >= mDatas.size()) {
                    return;
                }

                LocationRecord record = mDatas.get(position);
                gotoLocationDetail(record);
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });

        recyclerView.setAdapter(mLoadMoreWrapper);
    }

    private void initData() {
        // The device id and the constant 400 are handed to the view model factory unchanged; the
        // query runs there.
        LocationRecordViewModel.Factory factory = new LocationRecordViewModel.Factory(
                getApplication(),
                mDeviceId,
                400);

        mLocationRecordViewModel = new ViewModelProvider(this, factory)
                .get(LocationRecordViewModel.class);

        mLocationRecordViewModel.getObservableLocationRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(List<LocationRecord> records) {
                // A null or empty update is ignored, so rows from an earlier update stay on
                // screen.
                if (records == null || records.isEmpty()) {
                    return;
                }

                if (mDatas == null) {
                    mDatas = new ArrayList<>();
                }
                // Refills the same list object in place rather than replacing it, so the adapter
                // keeps seeing the current rows.
                mDatas.clear();
                mDatas.addAll(records);

                mLoadMoreWrapper.notifyDataSetChanged();
                // Only starts a chain when none is running, so reloads during geocoding do not
                // launch parallel lookups.
                if (!mGeocoding) {
                    geoNextLocationRecord();
                }
            }
        });
    }

    private void updateLocationRecord(LocationRecord locationRecord) {
        if (mLocationRecordViewModel != null) {
            mLocationRecordViewModel.updateRecord(locationRecord);
        }
    }

    /**
     * Returns the first record with no address, both coordinates non-zero and no failed lookup, or
     * null when none is left. A zero latitude or longitude is skipped, so it is never geocoded.
     */
    private LocationRecord getRecordNeedGeocode() {
        if (mDatas == null || mDatas.size() <= 0) {
            return null;
        }

        for (LocationRecord record : mDatas) {
            if (!TextUtils.isEmpty(record.locationAddress)) {
                continue;
            } else if (record.latitude == 0 || record.longitude == 0 || mGeocodeFailed.contains(record)) {
                continue;
            } else {
                return record;
            }
        }
        return null;
    }

    private void geoNextLocationRecord() {
        LocationRecord record = getRecordNeedGeocode();
        // The flag clears here when no record is left, which ends the chain and lets the next data
        // update start a new one.
        mGeocoding = record != null;
        if (record != null) {
            reGeocodeAddress(record);
        }
    }

    /**
     * Gives the address to every record that has none and valid coordinates and lies within 20 of
     * the last geocoded point, as measured by GeoPoint.distance. One lookup can therefore fill a
     * cluster of nearby records. Each filled record is saved through the view model, and the list
     * is refreshed once at the end. Records in mGeocodeFailed are not excluded, so a nearby
     * success can still fill them.
     */
    private void updateAddress(String address) {
        if (mDatas == null || mDatas.size() <= 0) {
            return;
        }

        GeoCoordinate before = new GeoCoordinate(lastLatitude, lastLongitude);

        for (LocationRecord record : mDatas) {
            if (!TextUtils.isEmpty(record.locationAddress)) {
                continue;
            } else if (record.latitude == 0 || record.longitude == 0) {
                continue;
            } else {
                double distance = GeoPoint.distance(before, new GeoCoordinate(record.latitude, record.longitude));
                if (distance <= 20) {
                    record.locationAddress = address;

                    // Saves the new address so the record is not picked for geocoding again after
                    // a reload.
                    updateLocationRecord(record);
                }
            }
        }

        mLoadMoreWrapper.notifyDataSetChanged();
    }

    private void reGeocodeAddress(LocationRecord record) {
        if (record == null) {
            return;
        }

        double latitude = record.latitude;
        double longitude = record.longitude;

        // The client is picked once, using the first geocoded record's coordinates, and then
        // reused for all later records.
        if (mGeocoderClient == null) {
            mGeocoderClient = GeocodeClientManager.getGeocoderClient(latitude ,longitude);
        }
        mGeocoderClient.reGeocoder(this, latitude ,longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocode(MixAddress mixAddress, int rCode) {
                // An address with no part is no result: the record would be picked again at once.
                if (rCode == 0 && mixAddress != null && !TextUtils.isEmpty(mixAddress.getFormatAddress())) {
                    // Stores this record's coordinates before updateAddress runs, because that
                    // method measures distances from these fields.
                    lastLatitude = record.latitude;
                    lastLongitude = record.longitude;

                    updateAddress(mixAddress.getFormatAddress());
                } else {
                    mGeocodeFailed.add(record);
                }
                // The next step is scheduled even when geocoding fails; a failed record is not
                // picked again.
                if(mHandler != null){
                    /** 延时后解析下一条记录 */
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            geoNextLocationRecord();
                        }
                    }, 100);
                }
            }
        });

    }

    /**
     * Unknown types map to an empty label.
     */
    private String convertValue2Text(int type) {
        String text = "";
        switch (type) {
            case LocationRecord.TYPE_DISCONNECT:
                text = getString(R.string.location_record_disconnect);
                break;
            case LocationRecord.TYPE_CONNECT:
                text = getString(R.string.location_record_connect);
                break;
            case LocationRecord.TYPE_FOUND:
                text = getString(R.string.location_record_found);
                break;
        }
        return text;
    }

    private void gotoLocationDetail(LocationRecord record) {
        if (record == null) {
            return;
        }

        // Opens the detail screen only when Position reports the time and coordinates as valid;
        // otherwise it shows a data-format warning.
        Position position = new Position(record.createTime, record.latitude, record.longitude);
        if (position.isValid()) {
            Intent intent = new Intent(this, LocationDetailActivity.class);
            intent.putExtra("title", convertValue2Text(record.type));
            intent.putExtra("type", record.type);
            intent.putExtra("position", position);
            showActivity(intent);
        } else {
            ToastUtils.showWarn(this, R.string.error_data_format_error);
        }
    }

    private int convertValue2Image(int type) {

        // The gray marker is also the fallback for unknown types.
        int res = R.drawable.shape_circle_gray;
        switch (type) {
            case LocationRecord.TYPE_DISCONNECT:
                res = R.drawable.shape_circle_gray;
                break;
            case LocationRecord.TYPE_CONNECT:
                res = R.drawable.shape_circle_c8;
                break;
            case LocationRecord.TYPE_FOUND:
                res = R.drawable.shape_circle_c11;
                break;
        }
        return res;

    }
}
