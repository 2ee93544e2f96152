/*
 * Keeps a push client's token, its type and its server-sync flag in shared preferences, leaving
 * start, stop and getType to each subclass. updateToken records the subclass's type next to the
 * token, and getToken hands the token back only while the stored type still matches. Switching to
 * a different client type therefore makes the old token read as missing until the new client saves
 * its own.
 */
package com.wellelio.nutapp.push;

import android.content.Context;

import com.wellelio.nutapp.util.PrefUtils;

import timber.log.Timber;

/**
 * 第三方推送的基本类，各家第三方的推送根据其平台的特性为其构建的客户端应当继承这个基类
 * 维护推送客户端的基本状态信息
 * 比如推送的token，推送类型以及同步状态等信息
 */
public abstract class PushClient {
    /* 推送类型列表 */
    protected static final String PUSH_TYPE_UMENG = "4";
    protected static final String PUSH_TYPE_XIAOMI = "5";
    protected static final String PUSH_TYPE_HUAWEI = "6";
    protected static final String PUSH_TYPE_OPPO = "7";
    protected static final String PUSH_TYPE_VIVO = "8";
    protected static final String PUSH_TYPE_FCM = "3";

    /**
     * These keys are the same for every subclass, so only one client's token and sync flag are
     * held at a time.
     */
    private static final String KEY_PUSH_SYNC = "push_sync_state";
    private static final String KEY_PUSH_TOKEN = "push_token";
    private static final String KEY_PUSH_TYPE = "push_type";

    /**
     * 更新第三方客户端推送Token信息
     */
    public void updateToken(final Context context, final String token) {
        if (context == null) {
            return;
        }

        PrefUtils.saveStringValue(context, KEY_PUSH_TYPE, getType());
        PrefUtils.saveStringValue(context, KEY_PUSH_TOKEN, token);
    }

    /**
     * 获取第三方客户端推送token，推送类型不一致时返回null
     */
    public String getToken(final Context context) {
        if (context == null) {
            return null;
        }

        // An unset type reads as the empty string and fails the match; a matching type with no
        // saved token returns the empty string rather than null.
        if (PrefUtils.getStringValue(context, KEY_PUSH_TYPE, "").equals(getType())) {
            return PrefUtils.getStringValue(context, KEY_PUSH_TOKEN, "");
        }

        Timber.w("push token type is different, need to update");
        return null;
    }

    /**
     * 设置推送与服务器的同步状态
     */
    public void updateSyncState(final Context context, final boolean state) {
        if (context == null) {
            return;
        }

        PrefUtils.saveBooleanValue(context, KEY_PUSH_SYNC, state);
    }

    /**
     * 获取推送与服务器的同步状态
     */
    public boolean getSyncState(final Context context) {
        if (context == null) {
            return false;
        }

        return PrefUtils.getBooleanValue(context, KEY_PUSH_SYNC, false);
    }

    /**
     * 获取推送的类型
     */
    public abstract String getType();

    /**
     * 启动第三方客户端的推送服务
     */
    public abstract void start(final Context context);

    /**
     * 停止第三方客户端的推送服务
     */
    public abstract void stop(final Context context);
}
