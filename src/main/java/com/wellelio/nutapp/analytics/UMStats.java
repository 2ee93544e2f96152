/*
 * Implements the analytics base on the Umeng SDK. preInitStats stores the context and decides
 * whether full setup runs now. The logEvent overloads forward to MobclickAgent only when that
 * stored context is non-null.
 */
package com.wellelio.nutapp.analytics;

import android.content.Context;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class UMStats extends StatsApi {
    @Override
    public void preInitStats(Context appContext) {
        // Stored before the null check, so a null argument leaves every logEvent call a no-op.
        mContext = appContext;
        if (appContext != null) {
            String umAppKey = appContext.getString(R.string.stats_key_umeng);
            String umAppChannel = null;
            // In China, full init waits for recorded privacy consent; without it only preInit
            // runs, and initStats has to be called later. Elsewhere init runs at once.
            if (GeneralUtil.isChina(appContext)) {
                boolean isAuthorized = PrefUtils.isPrivacyAuthorized(appContext);
                if (isAuthorized) {
                    UMConfigure.preInit(appContext, umAppKey, umAppChannel);
                    initStats(mContext);
                } else {
                    UMConfigure.preInit(appContext, umAppKey, umAppChannel);
                }
            } else {
                initStats(mContext);
            }
        }
    }

    /**
     * The parameter hides the mContext field, so this method never sets the field. Logging works
     * only if preInitStats stored a context first.
     */
    @Override
    public void initStats(Context mContext) {
        if (mContext != null) {
            String umAppKey = mContext.getString(R.string.stats_key_umeng);
            String umAppSecret = mContext.getString(R.string.push_secret_umeng);
            String umAppChannel = null;
            UMConfigure.init(mContext, umAppKey, umAppChannel, UMConfigure.DEVICE_TYPE_PHONE, umAppSecret);
            MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
        }
    }

    @Override
    public void logPageBegin(String pageId) {
        // Unlike the logEvent overloads, page logging has no context check and calls the SDK even
        // before init.
        MobclickAgent.onPageStart(pageId);
    }

    @Override
    public void logPageEnd(String pageId) {
        MobclickAgent.onPageEnd(pageId);
    }

    @Override
    public void logEvent(String eventId) {
        if (mContext != null) {
            MobclickAgent.onEvent(mContext, eventId);
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> paramMap) {
        if (mContext != null) {
            MobclickAgent.onEvent(mContext, eventId, paramMap);
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> paramMap, int value) {
        if (mContext != null) {
            MobclickAgent.onEventValue(mContext, eventId, paramMap, value);
        }
    }

    @Override
    public void logEvent(String eventId, Map<String, String> paramMap, long startTime, long endTime) {
        if (mContext != null) {
            // Duration is end minus start in the caller's units; start 1000 and end 4500 send
            // 3500. The int cast keeps the low 32 bits, so differences past Integer.MAX_VALUE
            // wrap, and an end before the start gives a negative value.
            long duration = endTime - startTime;
            int durationInt = (int) duration;
            MobclickAgent.onEventValue(mContext, eventId, paramMap, durationInt);
        }
    }
}
