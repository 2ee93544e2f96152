package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

/**
 * Location records of the devices. The per-device load returns at most limit records, newest
 * first.
 */
public interface LocationRecordDao {
    void insertAll(List<LocationRecord> locationRecord);

    void insert(LocationRecord locationRecord);

    LiveData<List<LocationRecord>> loadLocationRecords();

    LiveData<List<LocationRecord>> loadLocationRecords(String deviceId, int limit);
}
