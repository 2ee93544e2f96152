/*
 * Exposes the battery records of one device as LiveData, fetched once from the repository when the
 * view model is built. The nested Factory captures the application, its repository and the device
 * id, so the view model provider can build the instance with those arguments.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.BatteryRecord;

import java.util.List;

public class BatteryRecordViewModel extends BaseAndroidViewModel {

    private final String mDeviceId;

    private final LiveData<List<BatteryRecord>> mObservableBatteryRecords;

    public BatteryRecordViewModel(Application application, DataRepository repository,
            final String deviceId) {
        super(application);
        mDeviceId = deviceId;
        // The device id is fixed here, so showing another device needs a new view model made
        // through a new Factory.
        mObservableBatteryRecords = repository.loadBatteryRecord(mDeviceId);
    }

    public LiveData<List<BatteryRecord>> getObservableBatteryRecords() {
        return mObservableBatteryRecords;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final String mDeviceId;

        private final DataRepository mRepository;

        public Factory(@NonNull Application application, String deviceId) {
            mApplication = application;
            mDeviceId = deviceId;
            // The cast throws ClassCastException unless the application is a
            // NutTrackerApplication.
            mRepository = ((NutTrackerApplication) application).getRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new BatteryRecordViewModel(mApplication, mRepository, mDeviceId);
        }
    }
}
