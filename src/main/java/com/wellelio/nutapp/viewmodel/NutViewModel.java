/*
 * Observes one nut by device id and writes or deletes it. Both writes go through the base class's
 * single-thread executor, so calling updateNut then deleteNut runs the insert before the delete,
 * in call order. The LiveData comes from the repository once in the constructor, and the Factory
 * supplies the device id and repository that the provider cannot.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Nut;

public class NutViewModel extends BaseAndroidViewModel {

    private final String mDeviceId;

    private LiveData<Nut> mObservableNut;

    public NutViewModel(Application application, DataRepository repository, final String deviceId) {
        super(application);
        mDeviceId = deviceId;
        // The view model is bound to this device id for its whole life.
        mObservableNut = repository.loadNut(mDeviceId);
    }

    public void updateNut(final Nut nut) {
        if (nut == null) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                // The nut is written through the DAO's insertNut, and the caller is not told the
                // outcome.
                getAppDatabase().nutDao().insertNut(nut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void deleteNut(final Nut nut) {
        // A null nut is ignored without queuing a task.
        if (nut == null) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                getAppDatabase().nutDao().delete(nut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public LiveData<Nut> getObservableNut() {
        return mObservableNut;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final String mDeviceId;

        private final DataRepository mRepository;

        public Factory(@NonNull Application application, String deviceId) {
            mApplication = application;
            mDeviceId = deviceId;
            // The cast throws unless the application is a NutTrackerApplication.
            mRepository = ((NutTrackerApplication) application).getRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new NutViewModel(mApplication, mRepository, mDeviceId);
        }
    }
}
