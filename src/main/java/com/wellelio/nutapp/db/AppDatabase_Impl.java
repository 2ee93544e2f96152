/*
 * Supplies the concrete database behind AppDatabase: the schema, the open helper that applies it,
 * the table list that tracking and clearing use, and one lazily built DAO per abstract getter.
 * createOpenHelper wires a RoomOpenHelper whose delegate creates tables on a fresh file, drops
 * them on destructive migration, and on every open hands the connection to RoomDatabase and the
 * invalidation tracker before builder callbacks run. TABLES is read by dropAllTables,
 * clearAllTables and createInvalidationTracker alike. The DAO getters cache each instance in a
 * volatile field under one shared lock.
 */
package com.wellelio.nutapp.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.AppLocationDao_Impl;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao_Impl;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao_Impl;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao_Impl;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.GroupDao_Impl;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao_Impl;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberDao_Impl;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao_Impl;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.NutDao_Impl;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao_Impl;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao_Impl;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao_Impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The implementation of AppDatabase that Room.databaseBuilder loads, written by hand in the form
 * Room generates. Its schema holds every table the DAO implementations use; their SQL decides
 * the table and column names. The identity hash is the MD5 of the CREATE TABLE statements below,
 * so it changes with the schema.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Every table created in createAllTables must appear here; one left out would survive
  // dropAllTables and clearAllTables and could not be observed. room_master_table is not listed,
  // so clearing keeps the stored identity hash.
  private static final String[] TABLES = {
      "nuts",
      "table_group",
      "table_member",
      "table_member_location",
      "battery_record",
      "location_record",
      "SilentScenes",
      "found_device",
      "smart_region_gps",
      "smart_region_wifi",
      "app_location",
      "device_status"
  };

  // Null until the matching getter's first call; volatile so the getter's unlocked fast path sees
  // a fully built DAO.
  private volatile NutDao _nutDao;

  private volatile GroupDao _groupDao;

  private volatile MemberDao _memberDao;

  private volatile MemberLocationDao _memberLocationDao;

  private volatile BatteryRecordDao _batteryRecordDao;

  private volatile LocationRecordDao _locationRecordDao;

  private volatile SilentSceneDao _silentSceneDao;

  private volatile FoundDeviceDao _foundDeviceDao;

  private volatile SmartRegionGPSDao _smartRegionGPSDao;

  private volatile SmartRegionWiFiDao _smartRegionWiFiDao;

  private volatile AppLocationDao _appLocationDao;

  private volatile DeviceStatusDao _deviceStatusDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Schema version 1. A file on disk with another version needs a migration, and AppDatabase's
    // builder adds neither migrations nor destructive fallback, so opening such a file fails. The
    // two hash arguments after the delegate must equal the value inserted into room_master_table
    // below, or every open of an existing file fails Room's integrity check.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // NOT NULL columns reject SQL NULL, so inserts must bind a value for each. Only the text
        // columns and the trailing createTime, position_latitude, position_longitude and height
        // may be null; create_time and createTime are separate columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `nuts` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `isMine` INTEGER NOT NULL, `uuid` TEXT, `tag_id` TEXT, `device_id` TEXT, `name` TEXT, `description` TEXT, `remark` TEXT, `category` TEXT, `status` TEXT, `avatar` TEXT, `device_name` INTEGER NOT NULL, `mode` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `device_pw_msb` TEXT, `device_pw_lsb` TEXT, `firmware` TEXT, `hardware` TEXT, `article_shares` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `manufacture_name` TEXT, `find_phone` INTEGER NOT NULL, `two_way_anti_Lost` INTEGER NOT NULL, `ble_device_alert_time` INTEGER NOT NULL, `device_alert_period_start` INTEGER NOT NULL, `device_alert_period_end` INTEGER NOT NULL, `disconnect_remind` INTEGER NOT NULL, `disconnect_repeat_remind` INTEGER NOT NULL, `reremind` INTEGER NOT NULL, `remind_time` INTEGER NOT NULL, `disconnect_ringtone` INTEGER NOT NULL, `left_behind` INTEGER NOT NULL, `nut_status` INTEGER NOT NULL, `sync_state` INTEGER NOT NULL, `rf_config` TEXT, `new_found_location` INTEGER NOT NULL, `temp_silent_time` INTEGER NOT NULL, `device_battery` INTEGER NOT NULL, `position_uuid` TEXT, `articleStatus` TEXT, `createTime` INTEGER, `position_latitude` REAL, `position_longitude` REAL, `height` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_group` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `group_code` TEXT, `name` TEXT, `remark` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_member` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `code` TEXT, `group_code` TEXT, `user_code` TEXT, `type` TEXT, `name` TEXT, `user_nick_name` TEXT, `remark` TEXT, `user_avatar` TEXT, `device_bind_time` INTEGER, `device_code` TEXT, `device_name` TEXT, `device_remark` TEXT, `device_os_type` TEXT, `device_os_version` TEXT, `device_battery_level` INTEGER, `device_location_enable` INTEGER, `device_user_code` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `table_member_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `user_code` TEXT, `device_code` TEXT, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontal_accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `vertical_accuracy` REAL NOT NULL, `address` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `battery_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `create_time` INTEGER NOT NULL, `device_id` TEXT, `battery_level` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `location_record` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `type` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontalAccuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `verticalAccuracy` REAL NOT NULL, `location_source` INTEGER NOT NULL, `address` TEXT, `uuid` TEXT)");
        // silent_wifi_regions and silent_periods are single TEXT columns, so any list kept in them
        // has to fit in one string; of the numeric columns, only the GPS region ones accept NULL.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `SilentScenes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `silent_open` INTEGER NOT NULL, `silent_wifi_regions` TEXT, `silent_periods` TEXT, `silent_gps_region_name` TEXT, `silent_gps_region_address` TEXT, `silent_gps_region_latitude` REAL, `silent_gps_region_longitude` REAL, `silent_gps_region_radius` INTEGER)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `found_device` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mac` TEXT, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontal_accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `vertical_accuracy` REAL NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smart_region_gps` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `type` INTEGER NOT NULL, `desc` TEXT, `address` TEXT, `compact_key` TEXT, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `radius` INTEGER NOT NULL, `create_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `smart_region_wifi` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` INTEGER NOT NULL, `desc` TEXT, `ssid` TEXT, `create_time` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `app_location` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uuid` TEXT, `create_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `horizontal_accuracy` REAL NOT NULL, `altitude` REAL NOT NULL, `vertical_accuracy` REAL NOT NULL, `address` TEXT)");
        // Every time and coordinate column is NOT NULL; only device_id, ssid and latest_ssid may
        // be null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `device_status` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `device_id` TEXT, `create_time` INTEGER NOT NULL, `scanned_time` INTEGER NOT NULL, `connected_time` INTEGER NOT NULL, `disconnected_time` INTEGER NOT NULL, `connect_alert_time` INTEGER NOT NULL, `disconnect_alert_time` INTEGER NOT NULL, `low_battery_alert_time` INTEGER NOT NULL, `left_behind_alert_time` INTEGER NOT NULL, `find_device_alert_time` INTEGER NOT NULL, `latitude` REAL NOT NULL, `longitude` REAL NOT NULL, `latlng_time` INTEGER NOT NULL, `ssid` TEXT, `latest_latitude` REAL NOT NULL, `latest_longitude` REAL NOT NULL, `latest_latlng_time` INTEGER NOT NULL, `latest_ssid` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps one row, so rerunning createAllTables after a destructive
        // migration rewrites the hash instead of failing on the primary key.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'e1838598258488d1b8df8488cc001593')");
      }

      // RoomOpenHelper calls this during a destructive migration, just before createAllTables
      // rebuilds the schema, so all rows in the listed tables are lost.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        for (String _table : TABLES) {
          _db.execSQL("DROP TABLE IF EXISTS `" + _table + "`");
        }
        // mCallbacks holds the builder's callbacks and stays null when none were added, as with
        // the builder in AppDatabase.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      // Runs once, after createAllTables, when the file is first created.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // Runs on every open, after any create or migration. mDatabase is set and the tracker
      // initialised first, so callbacks already work against a ready database and tracker.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // No FTS tables exist in this schema, so there are no triggers to drop yet.
      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }
    }, "e1838598258488d1b8df8488cc001593", "e1838598258488d1b8df8488cc001593");
    // configuration.name is the file name given to Room.databaseBuilder (DATABASE_NAME); the
    // callback is the RoomOpenHelper above, which does the create, upgrade and open work.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The builder's SQLite open-helper factory builds the helper; the file itself opens when a
    // readable or writable database is first requested.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; the tracker
    // watches exactly the names in TABLES.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, TABLES);
  }

  // Deletes rows but keeps the tables and room_master_table, so the schema and its hash survive.
  @Override
  public void clearAllTables() {
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction: if any DELETE throws, endTransaction without setTransactionSuccessful
      // rolls back, so no table is left half cleared.
      super.beginTransaction();
      for (String _table : TABLES) {
        _db.execSQL("DELETE FROM `" + _table + "`");
      }
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction, a full WAL checkpoint moves the deletions into the main file and
      // VACUUM shrinks it. SQLite refuses VACUUM inside a transaction, so when this runs within an
      // outer transaction the VACUUM is skipped. The cursor is closed at once because only the
      // side effect is wanted.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation reports; Room checks these
  // against the converters given to the builder.
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(NutDao.class, NutDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(GroupDao.class, GroupDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemberDao.class, MemberDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(MemberLocationDao.class, MemberLocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(BatteryRecordDao.class, BatteryRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(LocationRecordDao.class, LocationRecordDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SilentSceneDao.class, SilentSceneDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FoundDeviceDao.class, FoundDeviceDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmartRegionGPSDao.class, SmartRegionGPSDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(SmartRegionWiFiDao.class, SmartRegionWiFiDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AppLocationDao.class, AppLocationDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DeviceStatusDao.class, DeviceStatusDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Double-checked lazy creation: the volatile read returns an existing DAO without locking, and
  // the second null test under the lock keeps two racing threads from each building one. All
  // twelve getters follow this pattern.
  @Override
  public NutDao nutDao() {
    if (_nutDao != null) {
      return _nutDao;
    } else {
      synchronized(this) {
        if(_nutDao == null) {
          _nutDao = new NutDao_Impl(this);
        }
        return _nutDao;
      }
    }
  }

  @Override
  public GroupDao groupDao() {
    if (_groupDao != null) {
      return _groupDao;
    } else {
      synchronized(this) {
        if(_groupDao == null) {
          _groupDao = new GroupDao_Impl(this);
        }
        return _groupDao;
      }
    }
  }

  @Override
  public MemberDao memberDao() {
    if (_memberDao != null) {
      return _memberDao;
    } else {
      synchronized(this) {
        if(_memberDao == null) {
          _memberDao = new MemberDao_Impl(this);
        }
        return _memberDao;
      }
    }
  }

  @Override
  public MemberLocationDao memberLocationDao() {
    if (_memberLocationDao != null) {
      return _memberLocationDao;
    } else {
      synchronized(this) {
        if(_memberLocationDao == null) {
          _memberLocationDao = new MemberLocationDao_Impl(this);
        }
        return _memberLocationDao;
      }
    }
  }

  @Override
  public BatteryRecordDao batteryRecordDao() {
    if (_batteryRecordDao != null) {
      return _batteryRecordDao;
    } else {
      synchronized(this) {
        if(_batteryRecordDao == null) {
          _batteryRecordDao = new BatteryRecordDao_Impl(this);
        }
        return _batteryRecordDao;
      }
    }
  }

  @Override
  public LocationRecordDao locationRecordDao() {
    if (_locationRecordDao != null) {
      return _locationRecordDao;
    } else {
      synchronized(this) {
        if(_locationRecordDao == null) {
          _locationRecordDao = new LocationRecordDao_Impl(this);
        }
        return _locationRecordDao;
      }
    }
  }

  @Override
  public SilentSceneDao silentSceneDao() {
    if (_silentSceneDao != null) {
      return _silentSceneDao;
    } else {
      synchronized(this) {
        if(_silentSceneDao == null) {
          _silentSceneDao = new SilentSceneDao_Impl(this);
        }
        return _silentSceneDao;
      }
    }
  }

  @Override
  public FoundDeviceDao foundDeviceDao() {
    if (_foundDeviceDao != null) {
      return _foundDeviceDao;
    } else {
      synchronized(this) {
        if(_foundDeviceDao == null) {
          _foundDeviceDao = new FoundDeviceDao_Impl(this);
        }
        return _foundDeviceDao;
      }
    }
  }

  @Override
  public SmartRegionGPSDao smartRegionGPSDao() {
    if (_smartRegionGPSDao != null) {
      return _smartRegionGPSDao;
    } else {
      synchronized(this) {
        if(_smartRegionGPSDao == null) {
          _smartRegionGPSDao = new SmartRegionGPSDao_Impl(this);
        }
        return _smartRegionGPSDao;
      }
    }
  }

  @Override
  public SmartRegionWiFiDao smartRegionWiFiDao() {
    if (_smartRegionWiFiDao != null) {
      return _smartRegionWiFiDao;
    } else {
      synchronized(this) {
        if(_smartRegionWiFiDao == null) {
          _smartRegionWiFiDao = new SmartRegionWiFiDao_Impl(this);
        }
        return _smartRegionWiFiDao;
      }
    }
  }

  @Override
  public AppLocationDao appLocationDao() {
    if (_appLocationDao != null) {
      return _appLocationDao;
    } else {
      synchronized(this) {
        if(_appLocationDao == null) {
          _appLocationDao = new AppLocationDao_Impl(this);
        }
        return _appLocationDao;
      }
    }
  }

  @Override
  public DeviceStatusDao deviceStatusDao() {
    if (_deviceStatusDao != null) {
      return _deviceStatusDao;
    } else {
      // The lock is this database object, shared by every getter, so first calls to different
      // getters on different threads briefly wait on each other.
      synchronized(this) {
        if(_deviceStatusDao == null) {
          _deviceStatusDao = new DeviceStatusDao_Impl(this);
        }
        return _deviceStatusDao;
      }
    }
  }
}
