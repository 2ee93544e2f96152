/*
 * Carries an authentication outcome to the listener. The code is either one of the constants below
 * or a raw GATT status, and buildLog renders it as message(code), so "Success" with code 0 gives
 * "Success(0)".
 */
package com.wellelio.nutapp.ble.controller.oauth;

public class OAuthResult {
    // 鉴权成功
    public static final int OAUTH_SUCCESS = 0;
    // 鉴权失败
    public static final int OAUTH_ERROR = -1;
    // 鉴权时发生异常
    public static final int OAUTH_EXCEPTION = -2;

    public int code;
    public String message;

    public OAuthResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String buildLog() {
        return message + "(" + code + ")";
    }

    @Override
    public String toString() {
        return "OAuthResult{" +
                "code=" + code +
                ", message='" + message + '\'' +
                '}';
    }
}
