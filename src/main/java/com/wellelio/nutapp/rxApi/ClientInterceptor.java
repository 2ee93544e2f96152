/*
 * Adds an Authorization header of the form "Basic " plus the given token on top of the shared
 * headers that HeadersInterceptor sets on every request.
 */
package com.wellelio.nutapp.rxApi;

import okhttp3.Request;

public class ClientInterceptor extends HeadersInterceptor {
    private final String accessToken;

    public ClientInterceptor(String accessToken) {
        this.accessToken = accessToken;
    }

    @Override
    protected void buildHeader(Request.Builder builder) {
        builder.addHeader("Authorization", "Basic " + accessToken);
    }
}
