/*
 * Immutable payload holding a push token type and a device token, built only through
 * createRequestBody because the constructor is private.
 */
package com.wellelio.nutapp.rxApi.model;

public class ModifyProfileRequestBody {
    public final String pushTokenType;
    public final String deviceToken;

    public static ModifyProfileRequestBody createRequestBody(String type, String deviceToken) {
        return new ModifyProfileRequestBody(type, deviceToken);
    }

    private ModifyProfileRequestBody(String type, String deviceToken) {
        this.pushTokenType = type;
        this.deviceToken = deviceToken;
    }
}
