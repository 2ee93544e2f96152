/*
 * Stores and reads smart regions in the smart_region_gps table through Room. Both insert paths
 * write entities through one shared insertion adapter inside a transaction. Both list reads,
 * blocking and LiveData, map rows with __queryRegions, which closes its cursor but leaves the
 * statement to its caller. The static queryPercent maps any rows aliased field, count and percent
 * into PercentResult, and the Wi-Fi DAO uses it too.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements SmartRegionGPSDao over the smart_region_gps table, written by hand in the form Room
 * generates. retrievePercent groups the regions by compact key.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SmartRegionGPSDao_Impl implements SmartRegionGPSDao {
  private final RoomDatabase __db;

  // Created once per DAO; its statement text and its bind order together define how every
  // SmartRegionGPS is written.
  private final EntityInsertionAdapter<SmartRegionGPS> __insertionAdapterOfSmartRegionGPS;

  public SmartRegionGPSDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSmartRegionGPS = new EntityInsertionAdapter<SmartRegionGPS>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR REPLACE makes a row that collides on a unique key overwrite the stored one.
        // nullif(?, 0) turns an id of 0 into NULL, so an entity that has not been saved yet is not
        // written with key 0.
        return "INSERT OR REPLACE INTO `smart_region_gps` (`id`,`uuid`,`type`,`desc`,`address`,`compact_key`,`latitude`,`longitude`,`radius`,`create_time`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SmartRegionGPS value) {
        // Placeholder indexes 1 to 10 follow the column list of createQuery one to one, so adding
        // or moving a column means changing both places. Each nullable string is bound as NULL
        // when its field is null.
        stmt.bindLong(1, value.getId());
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        stmt.bindLong(3, value.type);
        if (value.desc == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.desc);
        }
        if (value.address == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.address);
        }
        if (value.compactKey == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.compactKey);
        }
        stmt.bindDouble(7, value.latitude);
        stmt.bindDouble(8, value.longitude);
        stmt.bindLong(9, value.radius);
        stmt.bindLong(10, value.createTime);
      }
    };
  }

  @Override
  public void insertAll(final List<SmartRegionGPS> list) {
    // The whole list goes into one transaction. If any insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls back the entire batch, while an empty list just commits
    // nothing.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSmartRegionGPS.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final SmartRegionGPS smartRegionGPS) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSmartRegionGPS.insert(smartRegionGPS);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SmartRegionGPS> loadSmartRegion() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM smart_region_gps", 0);
    __db.assertNotSuspendingTransaction();
    try {
      // __queryRegions closes the cursor, and the statement is released here after it returns or
      // throws.
      return __queryRegions(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<SmartRegionGPS>> loadSmartRegionLD() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM smart_region_gps", 0);
    // The callable runs again each time Room reports a change to smart_region_gps, and false means
    // it is not wrapped in a transaction. Every run reuses the same statement, so it cannot be
    // released after a single query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"smart_region_gps"}, false, new Callable<List<SmartRegionGPS>>() {
      @Override
      public List<SmartRegionGPS> call() throws Exception {
        return __queryRegions(_statement);
      }

      @Override
      protected void finalize() {
        // Releases the shared statement only when the callable is garbage-collected, since the
        // LiveData may query again until then.
        _statement.release();
      }
    });
  }

  /**
   * One row per compact key: how many regions have it and their whole-number share of all
   * regions, the most frequent first.
   */
  @Override
  public List<PercentResult> retrievePercent() {
    // percent uses integer division, so each share is rounded down: with 7 regions of which 3
    // share a key, 3 * 100 / 7 gives 42, and the shares need not add up to 100. Regions with a
    // null key form one group whose field is null. On an empty table GROUP BY yields no rows, so
    // the list is empty.
    return queryPercent(__db, "SELECT compact_key AS field, COUNT(*) AS count, COUNT(*) * 100 / (SELECT COUNT(*) FROM smart_region_gps) AS percent FROM smart_region_gps GROUP BY compact_key ORDER BY count DESC");
  }

  /**
   * Runs a query whose rows have the columns field, count and percent. Shared with
   * SmartRegionWiFiDao_Impl.
   */
  static List<PercentResult> queryPercent(RoomDatabase __db, String _sql) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The SQL must alias its columns as field, count and percent; a missing alias makes
      // getColumnIndexOrThrow throw before any row is read.
      final int _cursorIndexOfField = CursorUtil.getColumnIndexOrThrow(_cursor, "field");
      final int _cursorIndexOfCount = CursorUtil.getColumnIndexOrThrow(_cursor, "count");
      final int _cursorIndexOfPercent = CursorUtil.getColumnIndexOrThrow(_cursor, "percent");
      final List<PercentResult> _result = new ArrayList<PercentResult>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final PercentResult _item = new PercentResult();
        _item.field = _cursor.isNull(_cursorIndexOfField) ? null : _cursor.getString(_cursorIndexOfField);
        _item.count = _cursor.getInt(_cursorIndexOfCount);
        _item.percent = _cursor.getInt(_cursorIndexOfPercent);
        _result.add(_item);
      }
      return _result;
    } finally {
      // Unlike __queryRegions, this method owns its statement and releases it after closing the
      // cursor.
      _cursor.close();
      _statement.release();
    }
  }

  // Maps every row of the cursor to a SmartRegionGPS. It closes the cursor but does not release
  // the statement, because loadSmartRegionLD reuses that statement for later runs.
  private List<SmartRegionGPS> __queryRegions(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final int _cursorIndexOfCompactKey = CursorUtil.getColumnIndexOrThrow(_cursor, "compact_key");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "radius");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<SmartRegionGPS> _result = new ArrayList<SmartRegionGPS>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SmartRegionGPS _item = new SmartRegionGPS();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        // String columns come back as null when the database holds NULL, which matches the NULL
        // bindings made on insert.
        _item.uuid = _cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid);
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.desc = _cursor.isNull(_cursorIndexOfDesc) ? null : _cursor.getString(_cursorIndexOfDesc);
        _item.address = _cursor.isNull(_cursorIndexOfAddress) ? null : _cursor.getString(_cursorIndexOfAddress);
        _item.compactKey = _cursor.isNull(_cursorIndexOfCompactKey) ? null : _cursor.getString(_cursorIndexOfCompactKey);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.radius = _cursor.getInt(_cursorIndexOfRadius);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    // Every column maps to a primitive or a String, so no type converter is needed.
    return Collections.emptyList();
  }
}
