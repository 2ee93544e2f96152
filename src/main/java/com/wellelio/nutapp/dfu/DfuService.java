package com.wellelio.nutapp.dfu;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * 固件升级服务，由 Nordic DFU 库完成升级，DfuActivity 经 DfuServiceInitiator 启动
 */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return DfuActivity.class;
    }
}
