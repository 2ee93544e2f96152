/*
 * Exposes the list of silent scenes and lets the UI save or delete single scenes. Reads come from
 * one LiveData obtained from the repository at construction. Writes are queued on the base class's
 * single-thread executor, so a save followed by a delete of the same scene runs in that order, and
 * the list updates only when the database emits. The Factory exists to pass the repository into
 * the constructor.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

public class SilentSceneListViewModel extends BaseAndroidViewModel {

    private final LiveData<List<SilentScene>> mObservableSilentScenes;

    public SilentSceneListViewModel(Application application, DataRepository repository) {
        super(application);
        mObservableSilentScenes = repository.loadSilentScene();
    }

    public void updateScene(final SilentScene silentScene) {
        if (silentScene == null) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                // Saving uses the DAO's insert, and failures are only printed.
                getAppDatabase().silentSceneDao().insert(silentScene);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public void deleteScene(final SilentScene silentScene) {
        if (silentScene == null) {
            // A null scene is ignored and queues nothing.
            return;
        }
        submitTaskRunner(() -> {
            try {
                getAppDatabase().silentSceneDao().delete(silentScene);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public LiveData<List<SilentScene>> getObservableSilentScenes() {
        return mObservableSilentScenes;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {

        @NonNull
        private final Application mApplication;

        private final DataRepository mRepository;

        public Factory(@NonNull Application application) {
            mApplication = application;
            // The cast throws unless the application is a NutTrackerApplication.
            mRepository = ((NutTrackerApplication) application).getRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The modelClass is not consulted, and this Factory only builds
            // SilentSceneListViewModel.
            return (T) new SilentSceneListViewModel(mApplication, mRepository);
        }
    }
}
