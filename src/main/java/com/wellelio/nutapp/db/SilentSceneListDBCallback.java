package com.wellelio.nutapp.db;

import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

/**
 * Receives a list that DatabaseManager loaded off the main thread, on the main thread.
 * onDataNotAvailable is called when the load fails.
 */
public interface SilentSceneListDBCallback {
    void onListLoaded(List<SilentScene> scenes);

    void onDataNotAvailable();
}
