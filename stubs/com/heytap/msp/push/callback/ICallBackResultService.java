// Stand-in for OPPO/Heytap push (com.heytap.msp, not served): told the results of push calls.
package com.heytap.msp.push.callback;

public interface ICallBackResultService {
    void onRegister(int code, String regId);

    void onUnRegister(int code);

    void onGetPushStatus(int code, int status);

    void onGetNotificationStatus(int code, int status);

    void onError(int code, String msg);

    void onSetPushTime(int code, String result);
}
