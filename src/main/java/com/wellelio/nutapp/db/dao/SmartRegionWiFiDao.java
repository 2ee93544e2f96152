package com.wellelio.nutapp.db.dao;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;

import java.util.List;

/**
 * Storage access for SmartRegionWiFi entries, the Wi-Fi twin of SmartRegionGPSDao.
 * retrievePercent counts the entries per SSID, the most frequent first.
 */
public interface SmartRegionWiFiDao {
    void insertAll(List<SmartRegionWiFi> list);

    List<SmartRegionWiFi> loadSmartRegion();

    List<PercentResult> retrievePercent();
}
