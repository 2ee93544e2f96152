package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

/**
 * Receives a list that DatabaseManager loaded off the main thread, on the main thread.
 * onDataNotAvailable is called when the load fails.
 */
public interface BatteryListDBCallback {
    void onBatteryListLoaded(List<BatteryRecord> records);

    void onDataNotAvailable();
}
