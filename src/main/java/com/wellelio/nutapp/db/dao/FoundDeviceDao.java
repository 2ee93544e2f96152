/*
 * Declares access to found_device: single and batch inserts that replace conflicting rows, RxJava
 * Maybe reads of every row or of the row whose mac equals the given address, and a delete of all
 * rows.
 */
package com.wellelio.nutapp.db.dao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.FoundDevice;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface FoundDeviceDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FoundDevice> records);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FoundDevice record);

    @Query("SELECT * FROM found_device")
    Maybe<List<FoundDevice>> loadFoundDevicesRX();

    @Query("SELECT * FROM found_device WHERE mac=?")
    Maybe<FoundDevice> loadFoundDeviceRX(String address);

    @Query("DELETE FROM found_device")
    void deleteAll();
}
