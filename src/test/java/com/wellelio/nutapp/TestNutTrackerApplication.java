package com.wellelio.nutapp;

import androidx.lifecycle.ViewModelProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.wellelio.nutapp.ble.BleLog;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.provider.ProductDataHelper;
import com.wellelio.nutapp.provider.UserDataHelper;

import java.lang.reflect.Field;

import cn.bingerz.flipble.central.CentralManager;
import standin.ble.Radio;

/**
 * The app as each test boots it (robolectric.properties): Robolectric keeps the app's classes
 * loaded from one test to the next, so the process-wide singletons that an earlier test filled
 * (database, repository, user, Bluetooth central, the radio's trackers, androidx's view model
 * factory and local broadcasts) start anew, as in a new process, whatever order the tests run in.
 */
public class TestNutTrackerApplication extends NutTrackerApplication {
    @Override
    public void onCreate() {
        try {
            Field database = AppDatabase.class.getDeclaredField("sInstance");
            database.setAccessible(true);
            if (database.get(null) != null) {
                ((AppDatabase) database.get(null)).close();
            }
            for (Class<?> c : new Class<?>[]{AppDatabase.class, DataRepository.class,
                    MyUserManager.class, UserDataHelper.class, ProductDataHelper.class}) {
                set(c, "sInstance", null);
            }
            set(NutTrackerApplication.class, "sIsInBackground", true);
            // androidx keeps the first app for the view models it makes (they reach the database
            // through it), and the local broadcasts with the receivers of earlier tests' screens
            set(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
            set(LocalBroadcastManager.class, "mInstance", null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Radio.get().clear();
        CentralManager.getInstance().destroy();
        BleLog.getInstance().destroy();
        super.onCreate();
    }

    private static void set(Class<?> c, String name, Object value) throws ReflectiveOperationException {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
