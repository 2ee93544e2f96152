/*
 * Always returns a new UMStats; the context argument is ignored, so each call yields a separate
 * instance.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

public class StatsManager {
    public static StatsApi createStatsApi(Context mContext) {
        StatsApi statsApi;
        statsApi = new UMStats();
        return statsApi;
    }
}
