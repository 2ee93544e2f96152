/*
 * Shows one group member's latest position on a map fragment and in a sliding panel with name,
 * battery, nickname, address and update time. The member comes from the required "member" intent
 * extra. Its location arrives from a MemberLocationViewModel observer, or from a PrefUtils cache
 * when nothing has been observed yet. Each new position rebuilds mMarker, draws it once the map
 * reports loaded, and starts a reverse geocode that replaces the placeholder address text. Map
 * listeners are set in initView and again in onStart, and removed in onStop. The screen also lets
 * the user edit a member's remark and delete a member through the group API.
 */
package com.wellelio.nutapp.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.widget.slidinguppanel.SlidingUpPanelLayout;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.InputTextDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.FormatUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.ToastUtils;
import com.wellelio.nutapp.util.UIUtils;
import com.wellelio.nutapp.viewmodel.MemberLocationViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class MemberLocationActivity extends BaseActivity implements
        View.OnClickListener, MapResponseListener.LoadedListener,
        MapResponseListener.GeocodeSearchListener, MapResponseListener.LocationListener {

    /**
     * The observer in initData reads only index 0 of the observed list, so a limit of one is all
     * it uses.
     */
    private static final int MEMBER_LOCATION_LIMIT = 1; // Sync current location only

    /**
     * Battery icon bands run from the top down, for example 65 gives the under-full icon and 25
     * gives the half icon.
     */
    private static final int THRESHOLD_BATTERY_HIGH = 80;
    private static final int THRESHOLD_BATTERY_MID = 60;
    private static final int THRESHOLD_BATTERY_LOW = 20;

    private TextView tvUserName;
    private ImageView ivUserBattery;
    private TextView tvUserNickName;
    private TextView tvUserLocation;
    private TextView tvUserTime;

    private BaseMapFragment mMapFragment;
    private GeocoderClient mGeocoderClient;

    private Member mMember;
    private Position mLatestLocation;
    private CustomMarker mMarker;
    /**
     * Record the coordinates of the last reverse geocode that returned result code 0.
     */
    private double lastLatitude, lastLongitude;

    /**
     * Stays false until onMapLoaded, so setMapMarker is a no-op before then and the marker is
     * drawn on load instead.
     */
    private boolean isMapLoaded = false;

    private MemberLocationViewModel mMemberLocationViewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_location);
        setDefaultTitle(R.string.location);
        Intent intent = checkNotNull(getIntent());
        mMember = checkNotNull(intent.getParcelableExtra("member"));
        // initView must run before updateUserInfo, because updateUserInfo writes into the views
        // that initView looks up.
        initView();
        updateUserInfo();
        initData();
        sendSyncMemberLocationMsg(mMember);    // For syncing member's location
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listeners were cleared in onStop, so they are set again on every start. On the first
        // start this repeats what initView already did.
        registerMapListener();
    }

    @Override
    protected void onStop() {
        // Location updates are stopped before the listeners are nulled, so no callback reaches a
        // stopped activity.
        unregisterMapListener();
        super.onStop();
    }

    private void registerMapListener(){
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setAutoShowInfoWindow(true);
        }
    }

    private void unregisterMapListener(){
        if (mMapFragment != null) {
            mMapFragment.removeUpdates();
            mMapFragment.setOnMapLoadedListener(null);
            mMapFragment.setOnLocationListener(null);
            mMapFragment.setOnGeocodeSearchListener(null);
        }
    }

    private void initView(){
        findViewById(R.id.iv_map_my_location).setOnClickListener(this);
        findViewById(R.id.iv_map_switch).setOnClickListener(this);
        mMapFragment = MapFragmentFactory.getMapFragment(this);
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setAutoShowInfoWindow(true);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The commit is asynchronous; the fragment reports readiness later through
            // onMapLoaded.
            transaction.add(R.id.content, mMapFragment, mMapFragment.getFragmentTag()).commit();
        }
        SlidingUpPanelLayout layout = findViewById(R.id.sliding_layout);
        // The collapsed panel is 120dp tall, converted to pixels and truncated to int.
        layout.setPanelHeight((int)UIUtils.dp2px(120));
        layout.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
            }
        });

        tvUserName = findViewById(R.id.tv_member_name);
        ivUserBattery = findViewById(R.id.iv_member_battery_level);
        tvUserNickName = findViewById(R.id.tv_member_nickname);
        tvUserLocation = findViewById(R.id.tv_member_location);
        tvUserTime = findViewById(R.id.tv_member_time);

        // Removing yourself is not offered; the delete button only gets a click handler for other
        // members.
        if (mMember == null || mMember.isMyself()) {
            findViewById(R.id.btn_member_delete).setVisibility(View.GONE);
        } else {
            findViewById(R.id.btn_member_delete).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_member_delete).setOnClickListener(this);
        }
    }

    private void initData(){
        if (mMember == null)
            return;
        // Observe location changes to update Member(Device)'s current location
        getMemberLocationVM(mMember.getDeviceCode(), MEMBER_LOCATION_LIMIT).getObservableLocations().observe(this, new Observer<List<MemberLocation>>() {
            @Override
            public void onChanged(List<MemberLocation> memberLocations) {
                // A null or empty emission is ignored, and the last shown location stays on
                // screen.
                if (memberLocations == null || memberLocations.isEmpty())
                    return;
                MemberLocation temp = memberLocations.get(0);
                if (temp != null) {
                    mLatestLocation = temp.getPositionObj();
                    refreshMemberLocation(mLatestLocation);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_map_my_location:
                if (mMapFragment != null) {
                    mMapFragment.requestLocation();
                    LoadingDialogFragment.show(this);
                }
                break;
            case R.id.iv_map_switch:
                showChooseMapDialog(mMarker);
                break;
            case R.id.btn_member_delete:
                showDeleteMemberDialog();
                break;
        }
    }

    private void showChooseMapDialog(CustomMarker marker) {
        // mMarker is null until some position has been shown, so the map chooser opens only after
        // a location is known.
        if (marker == null || isFinishing())
            return;
        Bundle bundle = new Bundle();
        bundle.putString("title", marker.title);
        bundle.putDouble("latitude", marker.latitude);
        bundle.putDouble("longitude", marker.longitude);
        MapChooseBLDialog.newInstance(bundle).show(getSupportFragmentManager());
    }

    private void setMapMarker() {
        if (!isMapLoaded || mMarker == null) {
            return;
        }
        if (mMapFragment != null) {
            // The map is cleared first so that only this one marker is shown. The returned id is
            // kept so onLocationChanged can remove it later.
            mMapFragment.mapClear();
        }
        mMarker.id = setMapMarker(mMarker);
        if (mMapFragment != null) {
            mMapFragment.changeCamera(mMarker.getLatLng(), true);
        }
    }

    private String setMapMarker(CustomMarker marker) {
        if (mMapFragment == null || marker == null) {
            // An empty id is stored when there is no map fragment or no marker.
            return "";
        }
        return mMapFragment.addMarker(marker.title, marker.getLatLng(), marker.type);
    }

    private void createVisibleMarker(Position position) {
        if (position == null)
            return;
        String time = FormatUtils.convertSec2Str(position.createTime);
        // The marker title is the position's creation time, formatted from seconds.
        mMarker = new CustomMarker(3, time, position);
    }

    private void showLocationFailureDialog() {
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(R.string.member_location_failure_title);
        builder.setMessage(R.string.member_location_failure_tips);
        builder.setPositiveButton(R.string.dbtn_iknow, null);
        builder.create().show(this);
    }

    private void showDeleteMemberDialog(){
        BaseDialogFragment.Builder builder = new BaseDialogFragment.Builder(this);
        builder.setTitle(getString(R.string.dtitle_delete_nut));
        builder.setMessage(R.string.member_dmsg_detele_member);
        builder.setNegativeButton(R.string.dbtn_cancel, null);
        builder.setPositiveButton(R.string.dbtn_confirm, (dialog, which)
                -> executeMemberRemove(mMember));
        builder.create().show(this);
    }

    private void showInputMemberRemarkDialog(String name) {
        InputTextDialogFragment.newInstance(this, getString(R.string.about_device_remark), name,
                (dialog, which) -> {
                    if (mMember != null) {
                        InputTextDialogFragment fragment = (InputTextDialogFragment) dialog;
                        // The new remark is applied in memory, redrawn through updateUserInfo,
                        // which also re-binds the name click handler, and then passed to
                        // updateMemberToDB.
                        mMember.remark = fragment.getName();
                        updateUserInfo();
                        updateMemberToDB(mMember);
                    }
                }).show(this, "");
    }

    private void updateUserInfo() {
        if (mMember == null) {
            return;
        }
        if (tvUserName != null) {
            // Display name priority: the "myself" string for your own entry, then a non-empty
            // remark, then the plain name. A device status name is appended, for example remark
            // "Dad" with status "Online" gives "Dad (Online)".
            String userName = mMember.name;
            if (mMember.isMyself()) {
                userName = getString(R.string.global_myself);
            } else if (!TextUtils.isEmpty(mMember.remark)) {
                userName = mMember.remark;
            }
            if (mMember.deviceStatus != null) {
                userName = String.format("%s (%s)", userName, mMember.deviceStatus.name);
            }
            tvUserName.setText(userName);
            boolean isEnableLocation = mMember.isEnableDeviceLocation();
            // Disabled location shows a warning icon, and a click opens the failure dialog. Other
            // members with location enabled show an edit icon, and a click opens the remark
            // dialog. Your own entry with location enabled gets no icon, and a click does nothing.
            if (!isEnableLocation) {
                UIUtils.setCompoundDrawable(tvUserName, R.drawable.img_list_toast_warn2, false);
            } else if (!mMember.isMyself()) {
                UIUtils.setCompoundDrawable(tvUserName, R.drawable.ic_list_edit_name, false);
            }
            tvUserName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isEnableLocation) {
                        showLocationFailureDialog();
                        return;
                    }
                    if (!mMember.isMyself()) {
                        showInputMemberRemarkDialog(mMember.remark);
                    }
                }
            });
        }
        if (ivUserBattery != null && mMember.deviceStatus != null) {
            // When the level is not valid, 50 is shown, which displays "50%" with the half icon
            // because 50 is at least 20 but below 60.
            int batteryLevel = 50;
            if (mMember.isValidBatteryLevel()) {
                batteryLevel = mMember.deviceStatus.batteryLevel;
            }
            int iconId = R.drawable.ic_list_battery_full;
            if (batteryLevel >= THRESHOLD_BATTERY_HIGH) {
                iconId = R.drawable.ic_list_battery_full;
            } else if (batteryLevel >= THRESHOLD_BATTERY_MID) {
                iconId = R.drawable.ic_list_battery_under_full;
            } else if (batteryLevel >= THRESHOLD_BATTERY_LOW) {
                iconId = R.drawable.ic_list_battery_half;
            } else if (batteryLevel > 0) {
                iconId = R.drawable.ic_list_battery_low;
            }
            ivUserBattery.setImageResource(iconId);
            // The percentage text view is looked up on each call instead of being cached like the
            // other panel views.
            TextView tvBattery = findViewById(R.id.tv_member_battery_level);
            if (tvBattery != null) {
                // Locale.ENGLISH keeps ASCII digits whatever the device locale, and "%d%%" turns
                // 65 into "65%".
                String batteryStr = String.format(Locale.ENGLISH, "%d%%", batteryLevel);
                tvBattery.setText(batteryStr);
            }
        }
        tvUserNickName.setText(String.format("%s: %s", getString(R.string.global_text_nickname), mMember.userNickName));
        // An observed location takes precedence. Otherwise the location cached in PrefUtils for
        // this device code is shown.
        if (mLatestLocation != null) {
            refreshMemberLocation(mLatestLocation);
        } else {
            MemberLocation memberLocation = PrefUtils.getMemberLocation(this, mMember.getDeviceCode());
            if (memberLocation != null) {
                refreshMemberLocation(memberLocation.getPositionObj());
            }
        }
    }

    private void refreshMemberLocation(Position position) {
        if (position == null)
            return;
        if (tvUserLocation != null) {
            // The placeholder text stays until the reverse geocode succeeds. The marker and
            // geocode steps run only when the location view exists.
            tvUserLocation.setText(getString(R.string.location_record_view_on_map));
            createVisibleMarker(position);
            setMapMarker();
            reGeocodeAddress(position.latitude, position.longitude);
        }
        if (tvUserTime != null) {
            String updateTime = FormatUtils.formatPositionTime(this, position.createTime);
            tvUserTime.setText(updateTime);
        }
    }

    private void executeMemberRemove(Member member){
        if(member == null){
            return;
        }
        // The loading dialog is hidden on both the result and the error path.
        LoadingDialogFragment.show(this);
        AppRetrofit.getGroupMemberApi().removeGroupMember(member.groupCode,member.userCode)
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String resultData) {
                        LoadingDialogFragment.hide(MemberLocationActivity.this);
                        // A response that is not a success only hides the loading dialog, with no
                        // toast.
                        if (AppRetrofit.isApiReturnSuccess(resultData)) {
                            Timber.i("Member remove success");
                            ToastUtils.show(MemberLocationActivity.this, R.string.toast_success);
                            // The member list sync is requested before leaving, so the previous
                            // screen can reflect the removal.
                            sendSyncMemberMsg();
                            onBackPressed();
                        }
                    }

                    @Override
                    public void onError(ApiError error) {
                        LoadingDialogFragment.hide(MemberLocationActivity.this);
                        Timber.e("Member remove fail, error %s", error.toString());
                        ToastUtils.show(MemberLocationActivity.this, R.string.toast_fail_retry);
                    }
                });
    }

// Geocode Listener
    private void reGeocodeAddress(double latitude, double longitude) {
        // The geocoder client is chosen once from the first coordinates and reused for later
        // positions.
        if (mGeocoderClient == null) {
            mGeocoderClient = GeocodeClientManager.getGeocoderClient(latitude, longitude);
        }
        mGeocoderClient.reGeocoder(this, latitude, longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocode(MixAddress addressResult, int resultCode) {
                // Only result code 0 updates the address and the stored coordinates; any other
                // code leaves the previous text.
                if (resultCode == 0) {
                    lastLatitude = latitude;
                    lastLongitude = longitude;
                    if (tvUserLocation != null) {
                        tvUserLocation.setText(addressResult.getFormatAddress());
                    }
                }
            }
        });
    }

    @Override
    public void onReGeocodeSearched(CustomLatLng position, String address) {
    }

// Listeners
    @Override
    public void onMapLoaded() {
        // A marker built before the map was ready is drawn here, and the loading dialog is
        // dismissed.
        isMapLoaded = true;
        LoadingDialogFragment.hide(this);
        setMapMarker();
    }

    @Override
    public void onLocationChanged(CustomLatLng location) {
        // The camera is fitted to the member marker and the device's own location. An invalid
        // location is left out, so the camera may frame one point or none.
        ArrayList<CustomLatLng> positions = new ArrayList<>();
        if (mMarker != null) {
            positions.add(mMarker.getLatLng());
        }
        if (location != null && location.isValid()) {
            positions.add(location);
        }
        if (mMapFragment != null) {
            mMapFragment.changeCamera(positions, true);
        }
        // This closes the loading dialog shown when the my-location button was tapped.
        LoadingDialogFragment.hide(this);
        if (location != null) {
            // Update current location after locate current location successful
            if (mMarker != null && mMarker.type == 2) {
                // Re-draw the current location icon
                mMarker.latitude = location.getLatitude() + 1e-05;
                // For a type 2 marker, the marker is moved to the device location offset by 1e-05
                // degrees in each axis, roughly a metre. It is then removed by its stored id and
                // redrawn.
                mMarker.longitude = location.getLongitude() + 1e-05;
                if (mMapFragment != null){
                    mMapFragment.removeMarker(mMarker.id);
                    setMapMarker();
                }
            }
            // The device's own fix is sent for syncing with the current timestamp. This happens
            // whenever the location is non-null, even if isValid() rejected it for the camera.
            long timestamp = CalendarUtils.getTimestamp();
            sendSyncLatestLocationMsg(timestamp, location.getLatitude(), location.getLongitude());
        }
    }
}
