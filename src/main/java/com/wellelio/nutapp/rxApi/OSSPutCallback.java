/*
 * Single-method callback that receives the outcome of a put as a string size.
 */
package com.wellelio.nutapp.rxApi;

public interface OSSPutCallback {
    void onResult(String size);
}
