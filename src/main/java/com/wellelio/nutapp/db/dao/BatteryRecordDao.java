/*
 * Declares battery-record writes (single and batch insert, delete one, delete by device, delete
 * all) and reads as LiveData for all records or for one device, or as a Maybe for one device that
 * also takes a limit.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.BatteryRecord;

import io.reactivex.Maybe;

import java.util.List;

/**
 * Battery readings per device. The per-device loads return the newest reading first.
 */
public interface BatteryRecordDao {
    void insertAll(List<BatteryRecord> records);

    void insert(BatteryRecord record);

    void delete(BatteryRecord record);

    void deleteByDeviceId(String deviceId);

    void deleteAll();

    LiveData<List<BatteryRecord>> loadBatteryRecords();

    LiveData<List<BatteryRecord>> loadBatteryRecords(String deviceId);

    Maybe<List<BatteryRecord>> loadBatteryRecordsRX(String deviceId, int limit);
}
