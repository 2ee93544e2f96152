package com.wellelio.nutapp.rxApi.model;

/**
 * A failed call: the server's ret code, or a client-side code from HandleErrorHelper, with its
 * message.
 */
public class ApiError {
    public final int errorCode;
    public final String errorMsg;

    public ApiError(int errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    @Override
    public String toString() {
        return errorMsg + "(" + errorCode + ")";
    }
}
