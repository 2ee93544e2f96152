/*
 * Lists all nuts and inserts new ones in batches. insertNut wraps one nut in a singleton list and
 * reuses insertNuts, so a single nut and a batch take the same path to the executor.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.Nut;

import java.util.Collections;
import java.util.List;

public class NutListViewModel extends BaseAndroidViewModel {

    private final MediatorLiveData<List<Nut>> mObservableNuts;

    public NutListViewModel(Application application) {
        super(application);

        mObservableNuts = new MediatorLiveData<>();

        // Observers receive null first, before the repository's list arrives.
        mObservableNuts.setValue(null);

        final LiveData<List<Nut>> nuts = ((NutTrackerApplication) application).getRepository()
                .loadNuts();

        // Each emission is relayed unchanged while the mediator is observed.
        mObservableNuts.addSource(nuts, mObservableNuts::setValue);
    }

    public void insertNuts(final List<Nut> nuts) {
        // Null or empty input returns early and queues nothing.
        if (nuts == null || nuts.isEmpty()) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                getAppDatabase().nutDao().insertNuts(nuts);
            } catch (Exception e) {
                // Insert failures are only printed.
                e.printStackTrace();
            }
        });
    }

    public void insertNut(Nut nut) {
        if (nut == null) {
            return;
        }
        insertNuts(Collections.singletonList(nut));
    }

    public LiveData<List<Nut>> getNuts() {
        return mObservableNuts;
    }

}
