/*
 * Declares access to device_status: single or batch inserts that replace conflicting rows, and a
 * blocking lookup of at most one row whose device_id equals the given value.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.DeviceStatus;

import java.util.List;

@Dao
public interface DeviceStatusDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<DeviceStatus> records);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(DeviceStatus record);

    @Query("SELECT * FROM device_status WHERE device_id=? LIMIT 0,1")
    DeviceStatus retrieveWithDeviceId(String deviceId);
}
