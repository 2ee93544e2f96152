/*
 * Writes the phone's position fixes into app_location in batches and reads back only the latest
 * one. insertAll binds the nine fields of each AppLocation into one reused INSERT OR REPLACE
 * statement inside a single transaction. retrieveLatest maps the first row of a query sorted by
 * create_time descending back into a new AppLocation. Both run synchronously on the calling thread
 * against the RoomDatabase passed to the constructor.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.AppLocation;

import java.util.Collections;
import java.util.List;

/**
 * Implements AppLocationDao over the app_location table, written by hand in the form Room
 * generates.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppLocationDao_Impl implements AppLocationDao {
  private final RoomDatabase __db;

  // Holds the insert SQL and the binding code, and reuses one compiled statement for every entity
  // in a batch.
  private final EntityInsertionAdapter<AppLocation> __insertionAdapterOfAppLocation;

  public AppLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAppLocation = new EntityInsertionAdapter<AppLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL. A new AppLocation with id 0 is therefore inserted
        // with a NULL id, while any other id is written as given, and OR REPLACE then replaces the
        // row it conflicts with.
        return "INSERT OR REPLACE INTO `app_location` (`id`,`uuid`,`create_time`,`latitude`,`longitude`,`horizontal_accuracy`,`altitude`,`vertical_accuracy`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AppLocation value) {
        // Placeholder indexes are 1-based and must follow the column order in createQuery, so
        // adding a column means updating both places.
        stmt.bindLong(1, value.getId());
        if (value.uuid == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.uuid);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindDouble(4, value.latitude);
        stmt.bindDouble(5, value.longitude);
        stmt.bindDouble(6, value.horizontalAccuracy);
        stmt.bindDouble(7, value.altitude);
        stmt.bindDouble(8, value.verticalAccuracy);
        if (value.address == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.address);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<AppLocation> list) {
    // The whole batch is one transaction. If an insert throws, setTransactionSuccessful is skipped
    // and endTransaction rolls back every row of the list.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfAppLocation.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // The newest by create_time; null when the table is empty.
  @Override
  public AppLocation retrieveLatest() {
    final String _sql = "SELECT * FROM app_location ORDER BY create_time DESC LIMIT 1";
    // Takes a pooled query with no arguments; it goes back to the pool in the finally block.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final AppLocation _result;
      // moveToFirst is false on an empty table, which is the only path that returns null.
      if (_cursor.moveToFirst()) {
        _result = new AppLocation();
        _result.setId(_cursor.getInt(CursorUtil.getColumnIndexOrThrow(_cursor, "id")));
        final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
        _result.uuid = _cursor.isNull(_cursorIndexOfUuid) ? null : _cursor.getString(_cursorIndexOfUuid);
        _result.createTime = _cursor.getLong(CursorUtil.getColumnIndexOrThrow(_cursor, "create_time"));
        _result.latitude = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "latitude"));
        _result.longitude = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "longitude"));
        // The accuracies are bound as doubles but read back with getFloat, so they keep only float
        // precision.
        _result.horizontalAccuracy = _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy"));
        _result.altitude = _cursor.getDouble(CursorUtil.getColumnIndexOrThrow(_cursor, "altitude"));
        _result.verticalAccuracy = _cursor.getFloat(CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy"));
        final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
        _result.address = _cursor.isNull(_cursorIndexOfAddress) ? null : _cursor.getString(_cursorIndexOfAddress);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed before the statement is released back to the pool, even when mapping
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Empty because no column of this entity needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
