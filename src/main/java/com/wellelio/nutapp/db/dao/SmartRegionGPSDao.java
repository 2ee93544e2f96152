/*
 * Declares data operations on SmartRegionGPS rows: single and bulk insert, reading all rows as a
 * list or as LiveData, and retrieving PercentResult values.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;

import java.util.List;

public interface SmartRegionGPSDao {
    void insertAll(List<SmartRegionGPS> list);

    List<SmartRegionGPS> loadSmartRegion();

    void insert(SmartRegionGPS smartRegionGPS);

    LiveData<List<SmartRegionGPS>> loadSmartRegionLD();

    List<PercentResult> retrievePercent();
}
