/*
 * Mirrors the repository's group list into a MediatorLiveData for the UI, and offers no write
 * operations.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.Group;

import java.util.List;

public class GroupListViewModel extends BaseAndroidViewModel {

    private final MediatorLiveData<List<Group>> mObservableGroups;

    public GroupListViewModel(Application application) {
        super(application);

        mObservableGroups = new MediatorLiveData<>();

        // Setting an explicit null gives observers a first value of null before the database
        // answers, so they must handle it.
        mObservableGroups.setValue(null);

        LiveData<List<Group>> groups = ((NutTrackerApplication) application).getRepository()
                .loadGroups();

        mObservableGroups.addSource(groups, mObservableGroups::setValue);
    }

    public LiveData<List<Group>> getGroups() {
        return mObservableGroups;
    }
}
