/*
 * Callback pair reporting an authorization outcome: failure, or success with a code.
 */
package com.wellelio.nutapp.share;

public interface AuthListener {
    void onError();

    void onComplete(String code);
}
