/*
 * Shows member locations across all devices, capped by a fixed limit of 50 passed to the
 * repository, through a MediatorLiveData that only relays the repository's values.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

public class MemberLocationListViewModel extends BaseAndroidViewModel {

    /**
     * This is an instance field read only by the constructor, so changing it changes the limit for
     * every view model built afterwards.
     */
    private final int DEFAULT_DATA_LIMIT = 50;

    private final MediatorLiveData<List<MemberLocation>> mObservableMemberLocations;

    public MemberLocationListViewModel(Application application) {
        super(application);

        mObservableMemberLocations = new MediatorLiveData<>();

        // Observers see null first.
        mObservableMemberLocations.setValue(null);

        final LiveData<List<MemberLocation>> memberLocations
                = ((NutTrackerApplication) application).getRepository()
                .loadMemberLocations(DEFAULT_DATA_LIMIT);

        mObservableMemberLocations.addSource(memberLocations, mObservableMemberLocations::setValue);
    }

    public LiveData<List<MemberLocation>> getMemberLocationsLD() {
        return mObservableMemberLocations;
    }

}
