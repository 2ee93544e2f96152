/*
 * Groups the callback interfaces a map component uses to report results: reverse-geocoded
 * addresses, input suggestions, map load, location updates, camera movement, map and marker taps,
 * and clear completion. Every coordinate is passed as a CustomLatLng.
 */
package com.wellelio.nutapp.ui.fragment;

import com.wellelio.nutapp.entity.CustomLatLng;

import java.util.List;

public class MapResponseListener {

    public interface GeocodeSearchListener {
        void onReGeocodeSearched(CustomLatLng latLng, String address);
    }

    public interface InputTipsListener {
        void onSuggestionsData(List<String> data);
    }

    public interface LoadedListener {
        void onMapLoaded();
    }

    public interface LocationListener {
        void onLocationChanged(CustomLatLng latLng);
    }

    /**
     * Camera movement is reported in two steps: repeatedly while it moves, then once when it
     * settles.
     */
    public interface CameraChangeListener {
        void onCameraChange(CustomLatLng latLng);

        void onCameraChangeFinish(CustomLatLng latLng);
    }

    public interface MapClickListener {
        void onMapClick(CustomLatLng latLng);
    }

    public interface MarkerClickListener {
        void onMarkerClick(String title, String snippet, CustomLatLng latLng);
    }

    public interface ClearFinishListener {
        void onMapClearFinish();
    }

}
