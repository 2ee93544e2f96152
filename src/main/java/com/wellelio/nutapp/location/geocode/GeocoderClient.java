/*
 * Base class for reverse-geocoding providers: a subclass implements reGeocoder and reports through
 * reGeocodeResult, which logs the address and forwards it with a result code to mGeocodeListener.
 */
package com.wellelio.nutapp.location.geocode;

import android.content.Context;

import timber.log.Timber;

/**
 * 地图坐标点和道路地址转换接口
 * 地图厂商通过SDK返回编码结果
 */
public abstract class GeocoderClient {
    public final static int RESULT_SUCCESS = 0;
    public final static int RESULT_ERROR = -1;

    protected ReGeocodeAddressListener mGeocodeListener;
    protected Context mContext;

    /**
     * GPS 坐标转换道路地址(逆地理编码)
     * @param lat 纬度
     * @param lon 经度
     */
    abstract public void reGeocoder(Context context, double lat, double lon, ReGeocodeAddressListener listener);

    /**
     * Forwards only when a subclass has set mGeocodeListener; otherwise the result is dropped.
     */
    protected void reGeocodeResult(MixAddress result,int rCode) {
        if (mGeocodeListener != null) {
            Timber.d("reGeocode result:" + result);
            mGeocodeListener.onReGeocode(result, rCode);
        }
    }
}
