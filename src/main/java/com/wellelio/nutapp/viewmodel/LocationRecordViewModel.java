/*
 * Holds the location records of one device, up to a given limit, loaded from the repository once
 * at construction, and lets a single record be written back. The Factory carries the application,
 * repository, device id and limit into the constructor, since the provider's default path cannot
 * pass them. Writes run on the base class's one-thread executor, so two calls land in the order
 * they were made.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.List;

public class LocationRecordViewModel extends BaseAndroidViewModel {

    private final LiveData<List<LocationRecord>> mObservableLocationRecords;

    public LocationRecordViewModel(Application application, DataRepository repository,
            final String deviceId, final int limit) {
        super(application);

        mObservableLocationRecords = repository.loadLocationRecords(deviceId, limit);
    }

    /**
     * Despite the name, the record goes through the DAO's insert, and a null record is ignored
     * without queuing a task.
     */
    public void updateRecord(LocationRecord record) {
        if (record == null) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                getAppDatabase().locationRecordDao().insert(record);
            } catch (Exception e) {
                // An exception here is only printed, and the caller gets no signal.
                e.printStackTrace();
            }
        });
    }

    public LiveData<List<LocationRecord>> getObservableLocationRecords() {
        return mObservableLocationRecords;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final DataRepository mRepository;

        private final String mDeviceId;

        private final int mLimit;

        public Factory(@NonNull Application application, String deviceId, int limit) {
            mApplication = application;
            mRepository = ((NutTrackerApplication) application).getRepository();
            mDeviceId = deviceId;
            mLimit = limit;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new LocationRecordViewModel(mApplication, mRepository, mDeviceId, mLimit);
        }
    }
}
