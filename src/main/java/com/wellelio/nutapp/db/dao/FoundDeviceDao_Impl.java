/*
 * Stores found-device rows, each a device id with create and update times and a position with its
 * accuracies, and reads them back as RxJava Maybe sources. The insert, insertAll and deleteAll
 * methods run at once on the calling thread, each in its own transaction. The two loads bind their
 * query when called but run it only when the returned Maybe is subscribed. Every row goes through
 * one shared cursor-to-entity method.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.FoundDevice;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements FoundDeviceDao over the found_device table, written by hand in the form Room
 * generates. The device id is kept in the mac column.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class FoundDeviceDao_Impl implements FoundDeviceDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<FoundDevice> __insertionAdapterOfFoundDevice;

  // Compiles the DELETE once and reuses it; every acquire must be matched by a release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public FoundDeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFoundDevice = new EntityInsertionAdapter<FoundDevice>(__db) {
      @Override
      public String createQuery() {
        // nullif stores an id of 0 as NULL, and any other id is written as given under OR REPLACE.
        return "INSERT OR REPLACE INTO `found_device` (`id`,`mac`,`create_time`,`update_time`,`latitude`,`longitude`,`horizontal_accuracy`,`altitude`,`vertical_accuracy`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FoundDevice value) {
        // deviceId goes into the mac column at index 2, and the converter below reads it back from
        // mac.
        stmt.bindLong(1, value.getId());
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.updateTime);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM found_device";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<FoundDevice> records) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFoundDevice.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final FoundDevice record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfFoundDevice.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and released in finally after
    // endTransaction, so it goes back even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  // Always emits a list, possibly empty.
  @Override
  public Maybe<List<FoundDevice>> loadFoundDevicesRX() {
    final String _sql = "SELECT * FROM found_device";
    // The query is acquired now but released only in finalize, when the Callable is
    // garbage-collected. Each subscription to the Maybe therefore re-runs the same statement on
    // the subscribing thread.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<FoundDevice>>() {
      @Override
      public List<FoundDevice> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // The list is presized to the row count, so filling it does not regrow the list.
          final List<FoundDevice> _result = new ArrayList<FoundDevice>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            _result.add(__entityCursorConverter_FoundDevice(_cursor));
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Completes empty when no row matches: Maybe.fromCallable treats a null result as no value.
  @Override
  public Maybe<FoundDevice> loadFoundDeviceRX(final String address) {
    final String _sql = "SELECT * FROM found_device WHERE mac=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // A null address binds NULL, and mac=NULL is never true in SQL, so the Maybe then always
    // completes empty.
    if (address == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, address);
    }
    return Maybe.fromCallable(new Callable<FoundDevice>() {
      @Override
      public FoundDevice call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // If several rows share the mac, only the first the cursor returns is mapped.
          return _cursor.moveToFirst() ? __entityCursorConverter_FoundDevice(_cursor) : null;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Looks up each column index by name on every call. getColumnIndexOrThrow throws if the schema
  // lacks a column, so a renamed column fails loudly rather than reading the wrong field.
  private FoundDevice __entityCursorConverter_FoundDevice(Cursor cursor) {
    final FoundDevice _entity = new FoundDevice();
    _entity.setId(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
    final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(cursor, "mac");
    _entity.deviceId = cursor.isNull(_cursorIndexOfDeviceId) ? null : cursor.getString(_cursorIndexOfDeviceId);
    _entity.createTime = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "create_time"));
    _entity.updateTime = cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "update_time"));
    _entity.latitude = cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "latitude"));
    _entity.longitude = cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "longitude"));
    _entity.horizontalAccuracy = cursor.getFloat(CursorUtil.getColumnIndexOrThrow(cursor, "horizontal_accuracy"));
    _entity.altitude = cursor.getDouble(CursorUtil.getColumnIndexOrThrow(cursor, "altitude"));
    _entity.verticalAccuracy = cursor.getFloat(CursorUtil.getColumnIndexOrThrow(cursor, "vertical_accuracy"));
    return _entity;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
