/*
 * Shows one device's location history as a timeline list in a sliding panel over a map, and marks
 * one record on that map. The device arrives as the "nut" intent extra, and its records are
 * observed from a view model, filtered, counted and shown, with the latest one turned into the
 * marker. The marker is drawn only once the map reports it has loaded. Records without an address
 * are reverse-geocoded one at a time in a chain driven by a main-thread handler, and each result
 * is copied to every unaddressed record close to the looked-up point. Map location updates move
 * the camera and, while the device is bound, update its stored position; map listeners are
 * attached in onStart and removed in onStop.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cn.bingerz.android.geopoint.GeoCoordinate;
import cn.bingerz.android.geopoint.GeoPoint;

import com.github.vipulasri.timelineview.TimelineView;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.ScrollableViewHelper;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToolbarNavigationUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.LocationRecordViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The map fragment calls back into onMapLoaded, onReGeocodeSearched and onLocationChanged, and
 * onClick serves the two map buttons.
 */
public class MapLocationActivity extends BaseActivity implements MapResponseListener.LoadedListener,
        MapResponseListener.GeocodeSearchListener,
        MapResponseListener.LocationListener,
        View.OnClickListener {

    private RecyclerView mRecyclerView;
    private EmptyWrapper<LocationRecord> mEmptyWrapper;
    private SlidingUpPanelLayout mLayout;

    /**
     * Cleared and refilled in place on every data emission; index 0 is treated as the latest
     * record, and item clicks index into it by adapter position.
     */
    private List<LocationRecord> mDatas = new ArrayList<>();
    private LocationRecordViewModel mLocationRecordViewModel;
    private Nut mNut;
    private BaseMapFragment mMapFragment;
    /**
     * Set only in onMapLoaded; until then setMapMarker returns at once, and onMapLoaded draws
     * whatever marker was chosen earlier.
     */
    private boolean isMapLoaded = false;
    /**
     * The one marker shown on the map; createVisibleMarker replaces it and setMapMarker draws it
     * and stores its map id.
     */
    private CustomMarker mMarker;

    /**
     * Position of the record whose lookup last succeeded; updateAddress measures distances from
     * here, so it must be set before that call.
     */
    private double lastLatitude;
    private double lastLongitude;
    private GeocoderClient mGeocoderClient;
    /**
     * Records whose lookup failed or gave an empty address; getRecordNeedGeocode skips them so the
     * chain does not retry them forever.
     */
    private final List<LocationRecord> mGeocodeFailed = new ArrayList<>();
    /** True from a chain's first lookup until it finds no record left; a reload then starts no second chain. */
    private boolean mGeocoding;

    /**
     * Runs the 100 ms delay between lookups; onDestroy sets it to null, which the geocode callback
     * checks to stop the chain.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Both counts are written by statisticsFoundData: the number of FOUND records and the number
     * of distinct finder uuids among them.
     */
    private int foundSuccessCount;
    private int foundUserCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);

        // The device comes from the "nut" extra; subscription and event logging below run only
        // when it is non-null.
        Intent intent = checkNotNull(getIntent());
        mNut = checkNotNull(intent.getParcelableExtra("nut"));
        setDefaultTitle(R.string.location);

        initView();

        if (mNut != null) {
            subscribeLocationData(mNut.bleDeviceId);
        }
        // Hidden again by onMapLoaded or onLocationChanged, whichever comes first.
        LoadingDialogFragment.show(this);

        if (mNut != null) {
            // The logged status follows the device state: binding gives "value_connect", losing
            // gives "value_found", any other state gives "value_disconnect".
            switch (mNut.nutStatus) {
                case Nut.STATUS_BINDING:
                    statsDeviceEvent(mNut, "value_connect");
                    break;
                case Nut.STATUS_LOSING:
                    statsDeviceEvent(mNut, "value_found");
                    break;
                default:
                    statsDeviceEvent(mNut, "value_disconnect");
                    break;
            }
        }

    }

    private void initView() {
        ToolbarNavigationUtils.getToolbarNavigationIcon(getToolbar()).setRotation(-90);

        findViewById(R.id.iv_map_my_location).setOnClickListener(this);
        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        // The factory may return null, so every later use of mMapFragment checks for null first.
        mMapFragment = MapFragmentFactory.getMapFragment(this);
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setAutoShowInfoWindow(true);

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, mMapFragment, mMapFragment.getFragmentTag())
                    .commit();
        }

        mLayout = findViewById(R.id.sliding_layout);
        mRecyclerView = findViewById(R.id.rv_list);
        // When collapsed, the panel shows 200 dp of the list and leaves the rest of the screen to
        // the map.
        mLayout.setPanelHeight((int) UIUtils.dp2px(200f));
        // Lets the panel read the RecyclerView's scroll position so it knows when a drag should
        // move the list instead of the panel.
        mLayout.setScrollableViewHelper(new MyScrollableViewHelper());
        mLayout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {

            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {

            }
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        mRecyclerView.setLayoutManager(linearLayoutManager);

        CommonAdapter<LocationRecord> adapter = new CommonAdapter<LocationRecord>(this, R.layout.item_list_location_record, mDatas) {
            @Override
            protected void convert(ViewHolder holder, LocationRecord recordBean, int position) {

                // A record created less than one second before now shows the "just now" text;
                // otherwise the formatted time has its space replaced by a line break, putting
                // date and time on two lines.
                if ((CalendarUtils.getTimestamp() - recordBean.createTime) < 1) {
                    holder.setText(R.id.tv_location_record_time, getString(R.string.home_position_time_just));
                } else {
                    holder.setText(R.id.tv_location_record_time, FormatUtils.convertSec2Str(recordBean.createTime).replace(" ", "\n"));
                }
                TimelineView timelineView = (TimelineView) holder.getView(R.id.tlv_timeline);
                timelineView.setMarker(ContextCompat.getDrawable(MapLocationActivity.this, convertValue2Image(recordBean.type)));
                // The line style depends on the row's position and the item count, so the first
                // and last rows draw open line ends.
                timelineView.initLine(TimelineView.getTimeLineViewType(position, getItemCount()));

                holder.setText(R.id.tv_location_record_type, convertValue2Text(recordBean.type));

                String locationAddress;
                // A record with no address yet shows a prompt to view it on the map instead.
                if (TextUtils.isEmpty(recordBean.locationAddress)) {
                    locationAddress = getString(R.string.location_record_view_on_map);
                } else {
                    locationAddress = recordBean.locationAddress;
                }

                // Test users also see where the address came from, e.g. "Main St(AMap)" for source
                // 2; source 1 gives "Location" and 0 or any unknown value gives "Default".
                if (MyUserManager.getInstance().isTestUser()) {
                    String locationSource;
                    switch (recordBean.locationSource) {
                        case 0:
                            locationSource = "Default";
                            break;
                        case 1:
                            locationSource = "Location";
                            break;
                        case 2:
                            locationSource = "AMap";
                            break;
                        default:
                            locationSource = "Default";
                            break;
                    }
                    locationAddress = String.format("%s(%s)", locationAddress, locationSource);
                }
                holder.setText(R.id.tv_location_record_text, locationAddress);
            }

        };
        adapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores positions outside the current list, which can happen if the list changed
                // after the row was bound.
                if (mDatas == null || position < 0 || position >= mDatas.size()) {
                    return;
                }

                LocationRecord recordBean = mDatas.get(position);
                // Clicking a row moves the marker to that record, redraws it and collapses the
                // panel so the map is visible.
                createVisibleMarker(recordBean);
                setMapMarker();
                if (mLayout.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        //to wrap the Adapter
        mEmptyWrapper = new EmptyWrapper<LocationRecord>(adapter);
        // Inflated without a parent, so full-width layout params are set here explicitly.
        View emptyView = getLayoutInflater().inflate(R.layout.view_location_empty, null);
        if (emptyView != null) {
            LinearLayout layout = (LinearLayout) emptyView;
            layout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mEmptyWrapper.setEmptyView(emptyView);
            // The adapter is attached only when the empty view inflated, inside this branch.
            mRecyclerView.setAdapter(mEmptyWrapper);
        }

    }

    /**
     * Reports the list's scroll position to the sliding panel; while sliding up it returns the
     * list's vertical scroll offset, so 0 means the list is at its top.
     */
    public class MyScrollableViewHelper extends ScrollableViewHelper {
        @Override
        public int getScrollableViewScrollPosition(View scrollableView, boolean isSlidingUp) {
            if (isSlidingUp) {
                return mRecyclerView.computeVerticalScrollOffset();
            } else {
                return mRecyclerView.getChildAt(0).getBottom() - (mRecyclerView.getHeight() + mRecyclerView.getScrollY());
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_record, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The record menu item opens LocationListActivity for this device's id; nothing opens
        // without a device.
        if (itemId == R.id.action_record) {
            if (mNut != null) {
                Intent intent = new Intent(this, LocationListActivity.class);
                intent.putExtra("device_id", mNut.bleDeviceId);
                showActivity(intent);
            }
        }

        // The superclass still sees every item, including the one handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners are re-attached on every start because onStop clears them.
        registerMapListener();
    }

    private void registerMapListener() {
        if (null != mMapFragment) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setAutoShowInfoWindow(true);
        }
    }

    @Override
    protected void onStop() {
        // Stops location updates and clears every listener before the activity stops, so no map
        // callback reaches it while it is in the background.
        unregisterMapListener();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Drops any pending lookup; nulling the handler makes a late geocode callback return early
        // and post nothing.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }
        super.onDestroy();
    }

    private void unregisterMapListener() {
        if (null != mMapFragment) {
            mMapFragment.removeUpdates();
            mMapFragment.setOnMapLoadedListener(null);
            mMapFragment.setOnLocationListener(null);
            mMapFragment.setOnGeocodeSearchListener(null);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Asks the map for the current location and shows the loading dialog until
            // onLocationChanged hides it.
            case R.id.iv_map_my_location:
                if (null != mMapFragment) {
                    mMapFragment.requestLocation();
                    LoadingDialogFragment.show(MapLocationActivity.this);
                }
                break;
            case R.id.iv_map_switch:
                // Offers to open the marker's position in a map app; showChooseMapDialog does
                // nothing while no marker exists.
                showChooseMapDialog(mMarker);
                break;
        }
    }

    /**
     * Counts FOUND records and their distinct finders. Example: FOUND records by uuids a, a and b
     * plus one with no finder give foundSuccessCount 4 and foundUserCount 2, because records
     * lacking a finder or uuid add to the count but not to the finders map. A null or empty list
     * leaves both counts unchanged.
     */
    private void statisticsFoundData(List<LocationRecord> dataList) {

        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        Map<String, Integer> finders = new HashMap<>();
        int foundCount = 0;
        for (LocationRecord item : dataList) {
            if (item.type == LocationRecord.TYPE_FOUND) {
                foundCount++;
                if (item.finder != null && item.finder.uuid != null) {
                    Integer findCount = finders.get(item.finder.uuid);
                    if (findCount != null) {
                        int count = findCount + 1;
                        finders.put(item.finder.uuid, count);
                    } else {
                        finders.put(item.finder.uuid, 1);
                    }
                }
            }
        }

        foundUserCount = finders.keySet().size();
        foundSuccessCount = foundCount;
    }

    /**
     * An empty device id leaves mLocationRecordViewModel null, so updateLocationRecord does
     * nothing and no records are ever shown.
     */
    private void subscribeLocationData(String deviceId) {
        if (TextUtils.isEmpty(deviceId)) {
            return;
        }

        LocationRecordViewModel.Factory factory = new LocationRecordViewModel.Factory(getApplication(), deviceId, 400);
        mLocationRecordViewModel = new ViewModelProvider(this, factory).get(LocationRecordViewModel.class);
        mLocationRecordViewModel.getObservableLocationRecords().observe(this, new Observer<List<LocationRecord>>() {
            @Override
            public void onChanged(List<LocationRecord> recordEntities) {
                // A null or empty emission leaves the list, marker and chain as they were.
                if (recordEntities != null && !recordEntities.isEmpty()) {
                    if (mDatas == null) {
                        mDatas = new ArrayList<>();
                    }

                    mDatas.clear();
                    mDatas.addAll(recordEntities);

                    // Filtering happens before the notify so the adapter only ever draws the
                    // filtered list.
                    filterLocationRecord();
                    mEmptyWrapper.notifyDataSetChanged();

                    if (mNut != null) {
                        // When the latest record is FOUND, the finder counts are refreshed and its
                        // time is saved as the device's latest found time.
                        LocationRecord recordLatest = mDatas.get(0);
                        if (recordLatest.type == LocationRecord.TYPE_FOUND) {
                            statisticsFoundData(mDatas);
                            PrefUtils.saveDeviceLatestFoundTime(MapLocationActivity.this, mNut.bleDeviceId, recordLatest.createTime);
                        }
                        // Every emission moves the marker back to the latest record, replacing one
                        // picked by clicking a row.
                        createVisibleMarker(recordLatest);
                        setMapMarker();
                        // A chain already running is not restarted; it sees the new records on its
                        // next round because getRecordNeedGeocode reads mDatas again each time.
                        if (!mGeocoding) {
                            geoNextLocationRecord();
                        }
                    }
                }
            }
        });
    }

    private void updateLocationRecord(LocationRecord recordBean) {
        if (mLocationRecordViewModel != null) {
            mLocationRecordViewModel.updateRecord(recordBean);
        }
    }

    /**
     * Wraps the record's time and coordinates in a Position so the marker is built the same way as
     * from a raw position.
     */
    private void createVisibleMarker(LocationRecord bean) {
        if (bean != null) {
            Position position = new Position(bean.createTime, bean.latitude, bean.longitude);
            createVisibleMarker(bean.type, position);
        }
    }

    private void createVisibleMarker(int type, Position position) {
        // An invalid position leaves the previous marker in place. Marker types map DISCONNECT to
        // 1, CONNECT to 2, FOUND to 3 and anything else to 0; onLocationChanged checks for 2.
        if (position != null && position.isValid()) {
            int markType;
            switch (type) {
                case LocationRecord.TYPE_DISCONNECT:
                    markType = 1;
                    break;
                case LocationRecord.TYPE_CONNECT:
                    markType = 2;
                    break;
                case LocationRecord.TYPE_FOUND:
                    markType = 3;
                    break;
                default:
                    markType = 0;
                    break;
            }
            // The marker title is the record time formatted by FormatUtils.convertSec2Str.
            String title = FormatUtils.convertSec2Str(position.createTime);

            mMarker = new CustomMarker(markType, title, position);
        }
    }

    /**
     * Unknown record types get the same grey dot as DISCONNECT.
     */
    private int convertValue2Image(int value) {
        int resValue;
        switch (value) {
            case LocationRecord.TYPE_DISCONNECT:
                resValue = R.drawable.shape_circle_gray;
                break;
            case LocationRecord.TYPE_CONNECT:
                resValue = R.drawable.shape_circle_c8;
                break;
            case LocationRecord.TYPE_FOUND:
                resValue = R.drawable.shape_circle_c11;
                break;
            default:
                resValue = R.drawable.shape_circle_gray;
                break;
        }
        return resValue;
    }

    /**
     * Unknown record types get an empty label.
     */
    private String convertValue2Text(int value) {
        String resValue;
        switch (value) {
            case LocationRecord.TYPE_DISCONNECT:
                resValue = getString(R.string.location_record_disconnect);
                break;
            case LocationRecord.TYPE_CONNECT:
                resValue = getString(R.string.location_record_connect);
                break;
            case LocationRecord.TYPE_FOUND:
                resValue = getString(R.string.location_record_found);
                break;
            default:
                resValue = "";
                break;
        }
        return resValue;
    }

    // Drops consecutive "connected" records, keeping only the first of each run
    private void filterLocationRecord() {
        if (mDatas != null && mDatas.size() > 0) {
            Iterator<LocationRecord> iterator = mDatas.iterator();
            LocationRecord prevBean = null;

            // prevBean moves only when a record is kept, so a run of any length collapses; e.g.
            // CONNECT, CONNECT, CONNECT, DISCONNECT, CONNECT keeps the first, fourth and fifth
            // records.
            while (iterator.hasNext()) {
                LocationRecord recordBean = iterator.next();
                if (prevBean != null && prevBean.type == LocationRecord.TYPE_CONNECT && recordBean.type == LocationRecord.TYPE_CONNECT) {
                    iterator.remove();
                } else {
                    prevBean = recordBean;
                }
            }
        }
    }

    /**
     * Returns the first record with no address, nonzero coordinates and no failed lookup. A latitude or longitude of
     * exactly 0 counts as no position.
     */
    private LocationRecord getRecordNeedGeocode() {
        if (mDatas != null && mDatas.size() > 0) {
            for (LocationRecord bean : mDatas) {
                if (TextUtils.isEmpty(bean.locationAddress) && bean.latitude != 0 && bean.longitude != 0
                        && !mGeocodeFailed.contains(bean)) {
                    return bean;
                }
            }
        }
        return null;
    }

    /**
     * Geocodes one record per round. Each callback schedules the next round after 100 ms, and the
     * chain ends when no record qualifies. A failed lookup leaves its record unaddressed, so that
     * record is not picked again.
     */
    private void geoNextLocationRecord() {
        LocationRecord bean = getRecordNeedGeocode();
        // The flag clears when no record qualifies, which ends the chain and lets the next data
        // emission start a new one.
        mGeocoding = bean != null;
        if (bean != null) {
            reGeocodeAddress(bean);
        }
    }

    /**
     * Gives the address to every unaddressed, positioned record within a distance of 20, as
     * computed by GeoPoint.distance, from the last looked-up point. The looked-up record itself is
     * at distance 0, so it always gets the address and is not picked again, and nearby records
     * share one lookup.
     */
    private void updateAddress(String address) {
        if (mDatas != null && mDatas.size() > 0) {
            GeoCoordinate fromCoord = new GeoCoordinate(lastLatitude, lastLongitude);
            for (LocationRecord bean : mDatas) {
                if (TextUtils.isEmpty(bean.locationAddress) && bean.latitude != 0 && bean.longitude != 0) {
                    GeoCoordinate toCoord = new GeoCoordinate(bean.latitude, bean.longitude);
                    double distance = GeoPoint.distance(fromCoord, toCoord);
                    if (distance <= 20) {
                        bean.locationAddress = address;
                        // Each changed record is also written back through the view model.
                        updateLocationRecord(bean);
                    }
                }
            }
            // One notify after the loop covers all records changed in it.
            mEmptyWrapper.notifyDataSetChanged();
        }
    }

    private void reGeocodeAddress(LocationRecord bean) {
        if (bean == null) {
            return;
        }

        double latitude = bean.latitude;
        double longitude = bean.longitude;

        // The client is chosen once, from the first looked-up record's coordinates, and reused for
        // every later lookup.
        if (mGeocoderClient == null) {
            mGeocoderClient = GeocodeClientManager.getGeocoderClient(latitude, longitude);
        }
        mGeocoderClient.reGeocoder(this, latitude, longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocode(MixAddress address, int errCode) {
                // A null handler means the activity was destroyed, so the result is dropped and
                // the chain stops.
                if (mHandler == null) {
                    return;
                }
                // lastLatitude and lastLongitude are set before updateAddress, because that method
                // measures distances from them. An address with no part is no result: the record
                // would be picked again at once.
                if (errCode == 0 && !TextUtils.isEmpty(address.getFormatAddress())) {
                    lastLatitude = bean.latitude;
                    lastLongitude = bean.longitude;
                    updateAddress(address.getFormatAddress());
                } else {
                    mGeocodeFailed.add(bean);
                }
                // The next round is posted 100 ms later whether this lookup succeeded or failed.
                if (mHandler != null) {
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
     * Passes the marker's title and coordinates to the map chooser; does nothing without a marker
     * or while the activity is finishing.
     */
    private void showChooseMapDialog(CustomMarker marker) {
        if (marker == null || isFinishing()) {
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString("title", marker.title);
        bundle.putDouble("latitude", marker.latitude);
        bundle.putDouble("longitude", marker.longitude);

        MapChooseBLDialog dialogFragment = MapChooseBLDialog.newInstance(bundle);
        dialogFragment.show(getSupportFragmentManager());
    }

    /**
     * Applies only while the device is bound. It writes the phone's location and current time into
     * the device's position record, marks it for sync and saves it, then prepends a CONNECT record
     * labelled "nearby". That record is added to the displayed list only, so the next data
     * emission replaces it.
     */
    private void updateLineNutLocation(CustomLatLng latLng) {
        if (latLng == null) {
            return;
        }
        if (mNut != null && mNut.nutStatus == Nut.STATUS_BINDING) {
            mNut.positionRecord.latitude = latLng.getLatitude();
            mNut.positionRecord.longitude = latLng.getLongitude();
            mNut.positionRecord.createTime = CalendarUtils.getTimestamp();
            mNut.setSyncStateUpdate();

            updateNutToDB(mNut);

            LocationRecord bean = new LocationRecord();
            bean.createTime = CalendarUtils.getTimestamp();
            bean.type = LocationRecord.TYPE_CONNECT;
            bean.latitude = latLng.getLatitude();
            bean.longitude = latLng.getLongitude();
            bean.locationAddress = getString(R.string.home_nut_status_nearby);
            mDatas.add(0, bean);
            mEmptyWrapper.notifyDataSetChanged();
        }
    }

    /**
     * Clears the map, draws the current marker, stores the returned id for later removal and
     * centres the camera on it. Before the map has loaded it does nothing; onMapLoaded calls it
     * again.
     */
    private void setMapMarker() {
        if (!isMapLoaded) {
            return;
        }

        if (mMarker != null) {
            if (mMapFragment != null) {
                mMapFragment.mapClear();
            }
            mMarker.id = setMapMarker(mMarker);
            if (mMapFragment != null) {
                mMapFragment.changeCamera(mMarker.getLatLng(), true);
            }
        }
    }

    /**
     * Returns the map's id for the added marker, or an empty string when there is no fragment or
     * no marker.
     */
    private String setMapMarker(CustomMarker mark) {
        if (mMapFragment == null) {
            return "";
        }

        if (mark != null) {
            int type = mMarker.type;
            return mMapFragment.addMarker(mark.title, mark.getLatLng(), mark.type);
        } else {
            return "";
        }
    }

    @Override
    public void onMapLoaded() {
        isMapLoaded = true;
        LoadingDialogFragment.hide(this);
        setMapMarker();
    }

    /**
     * Addresses arrive through the listener passed in reGeocodeAddress instead, so this callback
     * has nothing to do.
     */
    @Override
    public void onReGeocodeSearched(CustomLatLng latLng, String address) {
    }

    /**
     * Fits the camera to the marker and the current location, using whichever of them exists.
     */
    @Override
    public void onLocationChanged(CustomLatLng latLng) {

        ArrayList<CustomLatLng> poiList = new ArrayList<>();

        if (mMarker != null) {
            poiList.add(mMarker.getLatLng());
        }

        // An invalid location is left out of the camera fit but, if non-null, is still passed on
        // below.
        if (latLng != null && latLng.isValid()) {
            poiList.add(latLng);
        }

        if (mMapFragment != null) {
            mMapFragment.changeCamera(poiList, true);
        }

        LoadingDialogFragment.hide(this);

        if (latLng != null) {
            updateLineNutLocation(latLng);

            // A CONNECT marker (type 2) is moved to the current location plus 0.00001 degrees on
            // each axis and redrawn; setMapMarker redraws only after the map has loaded.
            if (mMarker != null && mMarker.type == 2) {
                mMarker.latitude = latLng.getLatitude() + 0.00001;
                mMarker.longitude = latLng.getLongitude() + 0.00001;
                if (mMapFragment != null) {
                    mMapFragment.removeMarker(mMarker.id);
                    setMapMarker();
                }
            }

            // The current location is sent for syncing with the current timestamp.
            sendSyncLatestLocationMsg(CalendarUtils.getTimestamp(), latLng.getLatitude(), latLng.getLongitude());
        }
    }

    /**
     * Logs a device-location event; "Null" stands in when the device or its category is missing.
     */
    private void statsDeviceEvent (Nut nut, String status) {
        Map<String, String> map = new HashMap<>();
        map.put("key_device_id", nut != null ? ("" + nut.productId): "Null");
        map.put("key_device_type", nut != null && nut.category != null ? nut.category: "Null");
        map.put("key_device_status", status);
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_device_location", map);
    }
}
