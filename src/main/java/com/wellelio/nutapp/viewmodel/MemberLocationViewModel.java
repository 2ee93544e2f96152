/*
 * Exposes the locations of one device, identified by its code and capped by a caller-chosen limit,
 * as read-only LiveData. The Factory stores the application, repository, device code and limit,
 * and passes them to the constructor each time the provider asks it to create the view model.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

public class MemberLocationViewModel extends BaseAndroidViewModel {

    private final LiveData<List<MemberLocation>> mObservableMemberLocations;

    public MemberLocationViewModel(Application application, DataRepository repository,
            final String deviceCode, final int limit) {
        super(application);

        // The query is fixed at construction, so a different code or limit needs a new Factory and
        // view model.
        mObservableMemberLocations = repository.loadMemberLocations(deviceCode, limit);
    }

    public LiveData<List<MemberLocation>> getObservableLocations() {
        return mObservableMemberLocations;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final DataRepository mRepository;

        private final String mDeviceCode;

        private final int mLimit;

        public Factory(@NonNull Application application, String deviceCode, int limit) {
            mApplication = application;
            mRepository = ((NutTrackerApplication) application).getRepository();
            mDeviceCode = deviceCode;
            mLimit = limit;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The requested class is not checked, and this Factory only yields
            // MemberLocationViewModel.
            return (T) new MemberLocationViewModel(mApplication, mRepository, mDeviceCode, mLimit);
        }
    }
}
