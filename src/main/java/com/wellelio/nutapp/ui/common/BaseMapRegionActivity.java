/*
 * Lets the user pick a circular map region: a centre point plus a radius from 100 to 1000 m, with
 * a reverse-geocoded address. Its state is held in mRegion, which the subclass setters fill before
 * the screen is built and which getRegion exposes. The map fragment drives the flow: once the map
 * loads, or once the first location fix arrives when no valid region is set, the circle and marker
 * are drawn and camera tracking starts after a delay. Camera moves then move the region. A
 * debounced handler task reverse-geocodes the new centre and reports progress through
 * OnReGeocodeListener. The search box feeds input tips into a suggestion cursor, and submitting a
 * query moves the map.
 */
package com.wellelio.nutapp.ui.common;

import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CursorAdapter;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.Region;
import com.wellelio.nutapp.map.MapFragmentFactory;
import com.wellelio.nutapp.ui.fragment.MapResponseListener;
import com.wellelio.nutapp.ui.fragment.map.BaseMapFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class BaseMapRegionActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener,
        MapResponseListener.LoadedListener,
        MapResponseListener.InputTipsListener,
        MapResponseListener.GeocodeSearchListener,
        MapResponseListener.CameraChangeListener,
        MapResponseListener.LocationListener,
        SearchView.OnQueryTextListener,
        SearchView.OnSuggestionListener  {
    /**
     * Read in onCreate, so initTitleName must be called before that to take effect.
     */
    private String mTitleName;
    private ProgressBar mProgressBar;
    private BaseMapFragment mMapFragment;
    private TextView mTvRadius;
    private SeekBar mRadiusBar;
    private SimpleCursorAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Set by a search submit so that the next camera-stop callback is ignored once.
     */
    private boolean isQuerying;

    private final int DEFAULT_MIN_RADIUS = 100;
    private final int DEFAULT_MAX_RADIUS = 1000;
    /**
     * Unused by the shown code.
     */
    private final int DEFAULT_RADIUS_DIAMETER = 100;
    private Region mRegion = new Region();
    /**
     * Id of the single region marker, so it can be removed before a new one is drawn.
     */
    private String mMarkerId;
    /**
     * Mirrors the suggestion cursor row by row, so a clicked position indexes straight into it.
     */
    private ArrayList<String> mSuggestionList = new ArrayList<>();
    /**
     * Centre of the last reverse-geocode request; used to skip repeat lookups for an unchanged
     * point.
     */
    private CustomLatLng lastReGeoLatLng = null;
    private Handler mHandler;
    private OnReGeocodeListener mOnReGeocodeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_region);
        setDefaultTitle(mTitleName);

        initView();

        mHandler = new Handler();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Listeners are set again on each start; the input tips listener is set only in initView.
        registerMapListener();
    }

    private void registerMapListener() {
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setAutoShowInfoWindow(true);
            // The user's own location is shown only when no valid region was configured.
            mMapFragment.setMyLocationEnabled(!mRegion.isValid());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mHandler != null) {
            // Cancels pending geocode tasks so they cannot run after the activity is gone.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    public void initTitleName(int resId) {
        try {
            mTitleName = getString(resId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must run before onCreate, because initView reads mRegion for the seek bar, address text and
     * location setting.
     */
    public void initRegionConfig(String region, double latitude, double longitude, int radius) {
        mRegion.address = region;
        mRegion.latitude = latitude;
        mRegion.longitude = longitude;
        mRegion.radius = radius;
    }

    /**
     * Removes the old marker and circle before drawing new ones, so at most one of each is on the
     * map. The radius is always taken from mRegion.
     */
    private void setRegion(Region region) {
        if (mMapFragment == null) {
            return;
        }
        
        if (!TextUtils.isEmpty(mMarkerId)) {
            mMapFragment.removeMarker(mMarkerId);
        }
        mMapFragment.removeCircle();

        mMapFragment.setCircle(region.getLatLng(), mRegion.radius);
        mMarkerId = mMapFragment.addMarker("", region.getLatLng(), 0);
    }

    /**
     * The seek bar stores the offset from 100 m. With the bar's maximum of 900, a saved radius of
     * 350 m becomes progress 250.
     */
    private int getProgress() {
        if (mRegion != null && mRegion.isValid()) {
            return mRegion.radius;
        }
        return DEFAULT_MIN_RADIUS;
    }

    private String getAddress() {
        if (mRegion != null && mRegion.isValid()) {
            return mRegion.address;
        }
        return "";
    }

    private void initView() {
        mRadiusBar = findViewById(R.id.sb_region_radius);
        mRadiusBar.setMax(DEFAULT_MAX_RADIUS - DEFAULT_MIN_RADIUS);
        mRadiusBar.setProgress(getProgress() - DEFAULT_MIN_RADIUS);

        TextView sText = findViewById(R.id.tv_region_text_start);
        sText.setText(DEFAULT_MIN_RADIUS + "m");

        TextView eText = findViewById(R.id.tv_region_text_end);
        eText.setText(DEFAULT_MAX_RADIUS + "m");

        mProgressBar = findViewById(R.id.pb_region_address_loading);
        mProgressBar.setVisibility(View.GONE);

        mTvRadius = findViewById(R.id.tv_region_radius);
        mTvRadius.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(getProgress())));

        TextView tvMarkerInfo = findViewById(R.id.tv_region_address);
        tvMarkerInfo.setText(getAddress());

        String[] from = {"cityName"};
        int[] to = {android.R.id.text1};
        mAdapter = new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);

        mSearchView = findViewById(R.id.sv_region_search);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setOnSuggestionListener(this);
        mSearchView.setSuggestionsAdapter(mAdapter);

        // Finds the platform's internal search text field by resource name to restyle it; if the
        // lookup fails, the default style is kept.
        AutoCompleteTextView searchText = mSearchView.findViewById(
                getResources().getIdentifier("android:id/search_src_text", null, null));
        if (searchText != null) {
            searchText.setTextColor(getResources().getColor(R.color.c1));
            searchText.setTextSize(TypedValue.COMPLEX_UNIT_PX
                    , getResources().getDimensionPixelSize(R.dimen.t3));
        }

        // The listeners below must be in place before the fragment is added, so that no load or
        // location callback is missed.
        mMapFragment = MapFragmentFactory.getMapFragment(this);
        if (mMapFragment != null) {
            mMapFragment.setOnMapLoadedListener(this);
            mMapFragment.setOnLocationListener(this);
            mMapFragment.setOnInputTipsListener(this);
            mMapFragment.setOnGeocodeSearchListener(this);
            mMapFragment.setMyLocationEnabled(!mRegion.isValid());

            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, mMapFragment, mMapFragment.getFragmentTag()).commit();
        }
    }

    public void setViewVisibility(boolean visibility) {
        int visible = visibility ? View.VISIBLE : View.GONE;
        findViewById(R.id.sv_region_search).setVisibility(visible);
        findViewById(R.id.fl_region_hint).setVisibility(visible);
        findViewById(R.id.fl_region_bottom).setVisibility(visible);
    }

    /**
     * A null or empty list leaves the previous suggestions showing. changeCursor closes the cursor
     * it replaces.
     */
    private void setSuggestionData(List<String> data) {
        if (data != null && data.size() > 0) {
            mSuggestionList.clear();
            mSuggestionList.addAll(data);

            MatrixCursor matrixCursor = new MatrixCursor(new String[]{"_id", "cityName"});
            for (int i = 0; i < data.size(); i++) {
                // The _id column is the row index, matching the positions in mSuggestionList.
                matrixCursor.addRow(new Object[]{i, data.get(i)});
            }
            mAdapter.changeCursor(matrixCursor);
        }
    }

    /**
     * Debounce: each call cancels the pending lookup and schedules a new one 1 s later, so a burst
     * of camera stops yields a single lookup.
     */
    private void triggerReGeocode() {
        if (mHandler != null) {
            try {
                mHandler.removeCallbacks(delayReGeocode);
            } catch (Exception e) {

            }
        }

        if (mHandler != null) {
            mHandler.postDelayed(delayReGeocode, 1000);
        }
    }

    private Runnable delayReGeocode = new Runnable() {
        @Override
        public void run() {
            // if location is changed
            if (mMapFragment != null && mRegion != null) {
                if (lastReGeoLatLng == null ||
                        lastReGeoLatLng.getLatitude() != mRegion.latitude ||
                        lastReGeoLatLng.getLongitude() != mRegion.longitude) {
                    // Clears the address and shows the spinner until onReGeocodeSearched reports
                    // back.
                    regionAddressStatusChange(true);

                    mMapFragment.doReGeocodeSearch(mRegion.getLatLng());
                    lastReGeoLatLng = mRegion.getLatLng();
                }
            }
        }
    };

    private void regionAddressStatusChange(boolean isLoading) {
        if (isLoading) {
            if (mOnReGeocodeListener != null) {
                mOnReGeocodeListener.onSearching();
            }

            TextView tvMarkerInfo = findViewById(R.id.tv_region_address);
            tvMarkerInfo.setText("");

            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            if (mOnReGeocodeListener != null) {
                mOnReGeocodeListener.onSearched();
            }
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Converts the bar offset back to metres: progress 250 gives a 350 m radius, and the map
        // zooms to fit it.
        if (seekBar == mRadiusBar) {
            progress = progress + DEFAULT_MIN_RADIUS;
            setCircleRadius(progress);

            mRegion.radius = progress;
            mTvRadius.setText(getString(R.string.silent_mode_setting_radius_value, String.valueOf(mRegion.radius)));

            // mMapFragment is used without a null check here; this listener is attached only in
            // onMapLoaded, after the fragment exists.
            mMapFragment.zoomTo(mMapFragment.getZoomLevel(mRegion.radius));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    private void setCircleRadius(int radius) {
        if (mMapFragment != null) {
            mMapFragment.setCircleRadius(radius);
        }
    }

    public void setOnCameraChangeListener() {
        if (mMapFragment == null) {
            return;
        }
        mMapFragment.setOnCameraChangeListener(this);
    }

    public void unsetOnCameraChangeListener() {
        if (mMapFragment == null) {
            return;
        }
        mMapFragment.setOnCameraChangeListener(null);
    }

    @Override
    public void onMapLoaded() {
        // Attaching the seek bar listener only now means the setProgress call in initView does not
        // trigger map updates.
        mRadiusBar.setOnSeekBarChangeListener(this);

        if (mRegion.isValid()) {
            setRegion(mRegion);
            mMapFragment.changeCamera(mRegion.getLatLng(), true);
            // Camera tracking starts only after the 1.5 s delay, so camera moves before that, such
            // as the animation just started, do not change mRegion.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerReGeocode();
                    setOnCameraChangeListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onLocationChanged(CustomLatLng cLatLng) {
        if (mMapFragment == null) {
            return;
        }
        // first invalid location
        if (!mRegion.isValid()) {
            mRegion.latitude = cLatLng.getLatitude();
            mRegion.longitude = cLatLng.getLongitude();
            // Takes the radius from the bar's current offset plus 100 m, keeping the drawn circle
            // in step with the slider.
            mRegion.radius = (mRadiusBar.getProgress() + DEFAULT_MIN_RADIUS);
            setRegion(mRegion);

            mMapFragment.changeCamera(cLatLng, true);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    triggerReGeocode();
                    setOnCameraChangeListener();
                }
            }, 1500);
        }
    }

    @Override
    public void onSuggestionsData(List<String> data) {
        setSuggestionData(data);
    }

    @Override
    public void onReGeocodeSearched(CustomLatLng cLatLng, String addr) {
        // An empty result is stored as a single space instead of an empty string, and a warning
        // follows below.
        mRegion.address = TextUtils.isEmpty(addr) ? " " : addr;
        TextView tvMarkerInfo = findViewById(R.id.tv_region_address);
        tvMarkerInfo.setText(mRegion.address);

        regionAddressStatusChange(false);

        if (TextUtils.isEmpty(addr)) {
            // The warning depends on connectivity: a retry hint when a network is connected,
            // otherwise a no-network message.
            int hintRes = GeneralUtil.isConnected(this) ? R.string.toast_fail_retry : R.string.error_no_network;
            ToastUtils.showWarn(this, hintRes);
        }
   }

    @Override
    public void onCameraChange(CustomLatLng cLatLng) {
        // While the camera is moving, the circle and marker follow the centre, but reverse
        // geocoding waits for onCameraChangeFinish.
        mRegion.latitude = cLatLng.getLatitude();
        mRegion.longitude = cLatLng.getLongitude();
        setRegion(mRegion);

    }

    @Override
    public void onCameraChangeFinish(CustomLatLng cLatLng) {
        // The first camera stop after a query submit is skipped: the region and address are not
        // updated, and the flag is cleared.
        if (isQuerying) {
            isQuerying = false;
            return;
        }

        mRegion.latitude = cLatLng.getLatitude();
        mRegion.longitude = cLatLng.getLongitude();
        setRegion(mRegion);

        triggerReGeocode();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (mMapFragment != null) {
            // Results come back asynchronously through onSuggestionsData.
            mMapFragment.requestInputTips(newText);
        }
        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        if (mMapFragment != null) {
            // The flag is set only when a query was actually sent.
            mMapFragment.doSearchQuery(query, 5);
            isQuerying = true;
        }

        return true;
    }

    @Override
    public boolean onSuggestionSelect(int position) {
        return false;
    }

    @Override
    public boolean onSuggestionClick(int position) {
        if (mSuggestionList != null && mSuggestionList.size() > 0) {
            String query = mSuggestionList.get(position);
            // Submitting with true sends the query through onQueryTextSubmit, which moves the map.
            mSearchView.setQuery(query, true);
        }

        return false;
    }

    /**
     * Returns the live object, not a copy, so callers see later camera and slider changes.
     */
    public Region getRegion() {
        return mRegion;
    }

    public void setOnReGeocodeListener(OnReGeocodeListener listener) {
        mOnReGeocodeListener = listener;
    }

    public interface OnReGeocodeListener {
        void onSearched();
        void onSearching();
    }
}
