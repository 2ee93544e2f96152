package com.wellelio.nutapp.db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.wellelio.nutapp.AppExecutors;
import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;

/**
 * The app's Room database. Room.databaseBuilder loads its implementation, AppDatabase_Impl, which
 * is written by hand like the DAO implementations and holds the schema.
 */
public abstract class AppDatabase extends RoomDatabase {
    public static final String DATABASE_NAME = "nut-tracker-db";

    private static volatile AppDatabase sInstance;

    public abstract NutDao nutDao();

    public abstract GroupDao groupDao();

    public abstract MemberDao memberDao();

    public abstract MemberLocationDao memberLocationDao();

    public abstract BatteryRecordDao batteryRecordDao();

    public abstract LocationRecordDao locationRecordDao();

    public abstract SilentSceneDao silentSceneDao();

    public abstract FoundDeviceDao foundDeviceDao();

    public abstract SmartRegionGPSDao smartRegionGPSDao();

    public abstract SmartRegionWiFiDao smartRegionWiFiDao();

    public abstract AppLocationDao appLocationDao();

    public abstract DeviceStatusDao deviceStatusDao();

    /**
     * Built once for the process. Observable queries run on the disk-IO executor. The app also
     * reads synchronously on the main thread (DatabaseManager's load and retrieve methods), so
     * main-thread queries are allowed.
     */
    public static AppDatabase getInstance(final Context context, final AppExecutors executors) {
        if (sInstance == null) {
            synchronized (AppDatabase.class) {
                if (sInstance == null) {
                    sInstance = Room.databaseBuilder(context.getApplicationContext(),
                            AppDatabase.class, DATABASE_NAME)
                            .setQueryExecutor(executors.diskIO())
                            .allowMainThreadQueries()
                            .build();
                }
            }
        }
        return sInstance;
    }
}
