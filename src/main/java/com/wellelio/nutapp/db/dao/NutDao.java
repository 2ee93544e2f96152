/*
 * Declares the Room reads and writes for table_nut. Most reads keep only rows with is_delete=0,
 * and results come back as LiveData, RxJava Maybe or plain values.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.Nut;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface NutDao {

    /**
     * Unlike the other list reads, this one also returns rows whose is_delete is not 0.
     */
    @Query("select * from table_nut order by update_time desc")
    LiveData<List<Nut>> loadNutsLD();

    @Query("select * from table_nut where uuid=:nutUUID")
    LiveData<Nut> loadNut(String nutUUID);

    @Query("select * from table_nut where is_delete=0")
    Maybe<List<Nut>> loadNutsRX();

    @Query("select * from table_nut where is_delete=0")
    List<Nut> loadNuts();

    @Query("select * from table_nut where is_delete=0 and is_sync=0")
    Maybe<List<Nut>> loadNeedSyncRX();

    /**
     * Returns null when no row with is_delete=0 matches.
     */
    @Query("select * from table_nut where is_delete=0 and uuid=:uuid limit 1")
    Nut queryByUUID(String uuid);

    @Query("select * from table_nut where is_delete=0 and is_original=0 and device_id=:deviceID limit 1")
    Nut queryByDeviceId(String deviceID);

    @Query("select * from table_nut where is_delete=0 and is_original=0 and device_name=:name limit 1")
    Nut queryByName(String name);

    /**
     * Uses the default ABORT strategy, so a duplicate key throws, unlike insertNut, which replaces
     * the existing row.
     */
    @Insert
    void insertNuts(List<Nut> nuts);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertNut(Nut nut);

    @Delete
    void delete(Nut nut);

    /**
     * Leaves every row whose is_original is not 0.
     */
    @Query("DELETE FROM table_nut where is_original=0")
    void deleteAll();
}
