/*
 * Shows all location records and inserts new ones. Each write is handed to the base class's
 * single-thread executor, so it never runs on the caller's thread, and its result comes back
 * through the observed list rather than to the caller.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.Collections;
import java.util.List;

public class LocationRecordListViewModel extends BaseAndroidViewModel {

    private final MediatorLiveData<List<LocationRecord>> mObservableRecords;

    public LocationRecordListViewModel(Application application) {
        super(application);

        mObservableRecords = new MediatorLiveData<>();

        mObservableRecords.setValue(null);

        LiveData<List<LocationRecord>> records = ((NutTrackerApplication) application)
                .getRepository().loadLocationRecords();

        // The source is observed only while the mediator has active observers, and each emission
        // is copied through unchanged.
        mObservableRecords.addSource(records, mObservableRecords::setValue);
    }

    public void insertRecord(final List<LocationRecord> recordList) {

        // Null or empty lists return early, so no task is queued for nothing.
        if (recordList == null || recordList.isEmpty()) {
            return;
        }

        submitTaskRunner(() -> {
            try {
                getAppDatabase().locationRecordDao().insertAll(recordList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void insertRecord(LocationRecord record) {
        if (record == null) {
            return;
        }
        insertRecord(Collections.singletonList(record));
    }

    public LiveData<List<LocationRecord>> getRecords() {
        return mObservableRecords;
    }

}
