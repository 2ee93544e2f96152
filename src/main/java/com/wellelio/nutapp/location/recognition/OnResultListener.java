/*
 * Callback reporting whether an asynchronous recognition request succeeded.
 */
package com.wellelio.nutapp.location.recognition;

public interface OnResultListener {
    void onResult(boolean success);
}
