/*
 * Declares the Room reads and writes for table_silent_scene. Every read keeps only rows with
 * is_delete=0, returned as LiveData, an RxJava Maybe, a plain list or a single row.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.wellelio.nutapp.db.entity.SilentScene;

import io.reactivex.Maybe;

import java.util.List;

@Dao
public interface SilentSceneDao {

    @Query("select * from table_silent_scene where is_delete=0 order by update_time desc")
    LiveData<List<SilentScene>> loadSilentScenesLD();

    @Query("select * from table_silent_scene where is_delete=0")
    Maybe<List<SilentScene>> loadSilentScenesRX();

    @Query("select * from table_silent_scene where is_delete=0")
    List<SilentScene> loadSilentScenes();

    @Query("select * from table_silent_scene where is_delete=0 and uuid=:uuid limit 1")
    SilentScene queryByUUID(String uuid);

    /**
     * Replaces an existing row on a key conflict instead of throwing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(SilentScene scene);

    @Delete
    void delete(SilentScene scene);

    /**
     * Removes every row, including those whose is_delete is set.
     */
    @Query("DELETE FROM table_silent_scene")
    void deleteAll();
}
