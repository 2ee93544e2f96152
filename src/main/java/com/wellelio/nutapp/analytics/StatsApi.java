/*
 * Abstract base for an analytics back end. Subclasses implement setup and page and event logging.
 * Shared helpers parse a response code, read the current hour and copy a string map into a Bundle.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.Calendar;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class StatsApi {

    /**
     * Context used for event logging; subclasses assign it.
     */
    protected Context mContext;

    public abstract void preInitStats(Context appContext);

    public abstract void initStats(Context mContext);

    public abstract void logPageBegin(String pageId);

    public abstract void logPageEnd(String pageId);

    public abstract void logEvent(String eventId);

    public abstract void logEvent(String eventId, Map<String, String> paramMap);

    public abstract void logEvent(String eventId, Map<String, String> paramMap, int value);

    public abstract void logEvent(String eventId, Map<String, String> paramMap, long startTime, long endTime);

    public int getResponseRet(String jsonMsg) {
        // Stays -1 when the text is not valid JSON or has no integer "ret"; for {"ret":0} the
        // result is 0.
        int ret = -1;
        try {
            JSONObject response = new JSONObject(jsonMsg);
            ret = response.optInt("ret", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }

    public String getCurrentHour() {
        return String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Null and empty maps both give null rather than an empty Bundle; otherwise each entry becomes
     * a string extra.
     */
    public Bundle getBundleFromMap(Map<String, String> paramMap) {
        if (paramMap != null && !paramMap.isEmpty()) {
            Bundle bundle = new Bundle();
            for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                bundle.putString(entry.getKey(), entry.getValue());
            }
            return bundle;
        }
        return null;
    }
}
