/*
 * Payload that nests the device id under a query map with the key "device_id", alongside an
 * integer result limit.
 */
package com.wellelio.nutapp.rxApi.model;

import java.util.HashMap;

public class FoundLocationRequestBody {
    private HashMap<String, String> query = new HashMap<>();
    private int limit;

    public FoundLocationRequestBody(String deviceId, int limit) {
        query.put("device_id", deviceId);
        this.limit = limit;
    }
}
