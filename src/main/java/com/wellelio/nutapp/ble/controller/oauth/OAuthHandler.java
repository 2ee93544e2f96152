/*
 * Base for device authentication handlers: it holds the controller a subclass talks to, requires
 * abort to stop an attempt, and defines the callback that receives each OAuthResult.
 */
package com.wellelio.nutapp.ble.controller.oauth;

import com.wellelio.nutapp.ble.controller.DeviceController;

public abstract class OAuthHandler {

    protected DeviceController mDeviceController;

    public OAuthHandler(DeviceController deviceController) {
        this.mDeviceController = deviceController;
    }

    public abstract void abort();

    public interface OAuthResultListener {
        void onOAuthResult(OAuthResult value);
    }
}
