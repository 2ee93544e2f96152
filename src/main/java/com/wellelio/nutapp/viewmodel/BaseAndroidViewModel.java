package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.AppDatabase;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BaseAndroidViewModel extends AndroidViewModel {

    private ExecutorService mExecutorService;

    public BaseAndroidViewModel(Application application) {
        super(application);
    }

    public AppDatabase getAppDatabase() {
        return NutTrackerApplication.getInstance().getDatabase();
    }

    /**
     * Created lazily on first use, and again when used after onCleared. A pool of one thread means
     * every task from this view model runs one at a time, in the order it was submitted.
     */
    protected ExecutorService getExecutorService() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newFixedThreadPool(1);
        }
        return mExecutorService;
    }

    /**
     * The returned Future is dropped, so the caller never sees the task's result or any exception
     * it throws.
     */
    protected void submitTaskRunner(Runnable runnable) {
        getExecutorService().submit(runnable);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (mExecutorService != null) {
            mExecutorService.shutdown();
        }
    }

}
