/*
 * Shows one recorded location of a tag: its title, record time and reverse-geocoded address as
 * text, plus a marker on a map fragment built by a factory. The title, location type and position
 * come from the launch intent. onCreate builds the marker and starts the address lookup, and a
 * loading dialog stays up until the map reports it has loaded; then the marker is added and the
 * camera fitted to it. Later location updates widen the camera to cover both the marker and the
 * current position, and the switch icon hands the marker's coordinates to a map chooser dialog.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.CustomMarker;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.location.GeocodeClientManager;
import com.wellelio.nutapp.location.geocode.GeocoderClient;
import com.wellelio.nutapp.location.geocode.MixAddress;
import com.wellelio.nutapp.location.geocode.ReGeocodeAddressListener;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.MapChooseBLDialog;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.FormatUtils;

import java.util.ArrayList;

public class LocationDetailActivity extends BaseActivity implements View.OnClickListener,
        MapResponseListener.LoadedListener, MapResponseListener.LocationListener {

    private Position mPosition;
    private int mLocationType;
    private String mTitle;

    private BaseMapFragment mMapFragment;
    private CustomMarker mMarker;
    private TextView mTvAddress;

    private GeocoderClient mGeocoderClient;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_detail);
        Intent intent = checkNotNull(getIntent());
        mTitle = intent.getStringExtra("title");
        // Defaults to 0 when absent, and createVisibleMarker turns that into marker type 0.
        mLocationType = intent.getIntExtra("type", 0);
        mPosition = intent.getParcelableExtra("position");
        if (TextUtils.isEmpty(mTitle) || mPosition == null) {
            // finish() does not end onCreate, so the rest still runs. createVisibleMarker and the
            // position check in initView skip their work when the title or position is missing.
            finish();
        }
        setDefaultTitle(mTitle);
        initView();
        LoadingDialogFragment.show(this);
    }


    private void initView() {
        createVisibleMarker(mTitle, mLocationType, mPosition);

        TextView tvName = findViewById(R.id.tv_name);
        tvName.setText(mTitle);

        mTvAddress = findViewById(R.id.tv_address);
        TextView tvLocationTime = findViewById(R.id.tv_location_time);
        if (mPosition != null) {
            // The address lookup starts before the map is added, so it runs independently of map
            // loading.
            reGeocodeAddress(mPosition);
            tvLocationTime.setText(FormatUtils.convertSec2Str(mPosition.createTime));
        }
        findViewById(R.id.iv_map_switch).setOnClickListener(this);

        // The factory may return null; then no map is added and no map listeners are registered.
        mMapFragment = MapFragmentFactory.getMapFragment(this);
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setAutoShowInfoWindow(false);
            mMapFragment.setOnLocationListener(this);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // The fragment's own tag is used so the manager can find it again.
            transaction.add(R.id.content, mMapFragment, mMapFragment.getFragmentTag()).commit();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_map_switch:
                showChooseMapDialog(mMarker);
                break;
        }
    }

    @Override
    public void onMapLoaded() {
        // The dialog is hidden before the null check, so it goes away even when there is no
        // fragment.
        LoadingDialogFragment.hide(this);
        if (mMapFragment == null) {
            return;
        }
        setMapMarkers();
    }

    @Override
    public void onLocationChanged(CustomLatLng loc) {
        ArrayList<CustomLatLng> locList = new ArrayList<>();
        // With a marker, the camera spans two points, such as the recorded spot and the current
        // location; without one, it covers only the current location.
        if (mMarker != null) {
            locList.add(mMarker.getLatLng());
        }

        locList.add(loc);
        if (mMapFragment != null) {
            mMapFragment.changeCamera(locList, true);
        }
    }

    private void setMapMarkers() {
        if (mMarker == null) {
            return;
        }
        ArrayList<CustomLatLng> locList = new ArrayList<>();
        locList.add(mMarker.getLatLng());
        // The id the map returns is kept on the marker; it is an empty string when no map or
        // marker exists.
        mMarker.id = setMapMarker(mMarker);
        if (mMapFragment != null) {
            mMapFragment.changeCamera(locList, true);
        }
    }

    private String setMapMarker(CustomMarker marker) {
        if (mMapFragment == null || marker == null) {
            return "";
        }
        return mMapFragment.addMarker(null, marker.getLatLng(), marker.type);
    }

    private void createVisibleMarker(String title, int locationType, Position position) {
        if (TextUtils.isEmpty(title) || position == null) {
            return;
        }
        // Map the location type onto the marker type; unknown types get 0
        int type = 0;
        switch (locationType) {
            case LocationRecord.TYPE_DISCONNECT:
                type = 1;
                break;
            case LocationRecord.TYPE_CONNECT:
                type = 2;
                break;
            case LocationRecord.TYPE_FOUND:
                type = 3;
                break;
        }
        mMarker = new CustomMarker(type, title, position);
    }

    private void showChooseMapDialog(CustomMarker marker) {
        // Without a marker, tapping the switch does nothing.
        if (marker != null) {
            Bundle bundle = new Bundle();
            bundle.putString("title", marker.title);
            bundle.putDouble("latitude", marker.latitude);
            bundle.putDouble("longitude", marker.longitude);
            MapChooseBLDialog.newInstance(bundle).show(getSupportFragmentManager());
        }
    }

    private void reGeocodeAddress(Position position) {
        if (position == null) {
            return;
        }
        final double latitude = position.latitude;
        final double longitude = position.longitude;
        // The client is chosen once, from the first coordinates looked up, and reused for later
        // lookups.
        if (mGeocoderClient == null) {
            mGeocoderClient = GeocodeClientManager.getGeocoderClient(latitude, longitude);
        }
        mGeocoderClient.reGeocoder(this, latitude, longitude, new ReGeocodeAddressListener() {
            @Override
            public void onReGeocode(MixAddress address, int errorCode) {
                // The callback can arrive after the screen has closed, in which case it is
                // ignored.
                if (isFinishing()) {
                    return;
                }
                // Only error code 0 fills the address; for any other code, the field keeps its
                // current text.
                if (errorCode == 0) {
                    if (mTvAddress != null) {
                        mTvAddress.setText(address.getSimpleFormatAddress());
                    }
                }
            }
        });
    }
}
