package com.wellelio.nutapp.db.dao;

import com.wellelio.nutapp.db.entity.AppLocation;

import java.util.List;

/**
 * Positions of the phone itself. retrieveLatest returns the newest one, or null when none is
 * stored.
 */
public interface AppLocationDao {
    void insertAll(List<AppLocation> list);

    AppLocation retrieveLatest();
}
