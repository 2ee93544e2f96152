/*
 * Implements MemberLocationDao on a RoomDatabase, storing MemberLocation rows in
 * table_member_location. The constructor builds three statement helpers once: an insert-or-replace
 * adapter, a delete-by-id adapter and a shared delete-all statement. Each write method runs one of
 * these inside its own transaction. Reads sort rows newest first by create_time, cap them at a
 * caller-given limit, optionally filter by device_code, and map each cursor row back into a
 * MemberLocation by column name. The LiveData variants bind their query once and rerun it whenever
 * the invalidation tracker reports a change to table_member_location.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberLocationDao_Impl implements MemberLocationDao {
  // Database that supplies the transactions, statement compilation and invalidation tracking used
  // by every method here.
  private final RoomDatabase __db;

  // Compiles the INSERT OR REPLACE once and rebinds it for each entity; insert and insertAll both
  // use it.
  private final EntityInsertionAdapter<MemberLocation> __insertionAdapterOfMemberLocation;

  // Deletes by primary key only, binding just the entity's id, so the entity's other fields play
  // no part in which row is removed.
  private final EntityDeletionOrUpdateAdapter<MemberLocation> __deletionAdapterOfMemberLocation;

  // One reusable compiled DELETE for all rows; each use must be bracketed by acquire and release.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MemberLocationDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMemberLocation = new EntityInsertionAdapter<MemberLocation>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, which lets the database choose the id for a new
        // entity. A nonzero id such as 7 is inserted as given, and OR REPLACE would overwrite an
        // existing row with that id.
        return "INSERT OR REPLACE INTO `table_member_location` (`id`,`user_code`,`device_code`,`create_time`,`latitude`,`longitude`,`horizontal_accuracy`,`altitude`,`vertical_accuracy`,`address`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberLocation value) {
        // Placeholder indexes are 1-based and follow the column list in the query; the three
        // string columns bind NULL explicitly because bindString does not accept null.
        stmt.bindLong(1, value.getId());
        if (value.userCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.userCode);
        }
        if (value.deviceCode == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceCode);
        }
        stmt.bindLong(4, value.createTime);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        // The accuracy values are bound as doubles but read back with getFloat, so they round-trip
        // at float precision.
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
        if (value.locationAddress == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.locationAddress);
        }
      }
    };
    this.__deletionAdapterOfMemberLocation = new EntityDeletionOrUpdateAdapter<MemberLocation>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_member_location` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, MemberLocation value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_member_location";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<MemberLocation> memberLocations) {
    // Wraps the whole batch in one transaction, so if any insert throws, none of the rows are
    // kept.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMemberLocation.insert(memberLocations);
      __db.setTransactionSuccessful();
    } finally {
      // endTransaction commits only if setTransactionSuccessful was reached; an exception skips
      // that call and the work is rolled back.
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final MemberLocation memberLocation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Same transaction pattern as insertAll, for a single entity.
      __insertionAdapterOfMemberLocation.insert(memberLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final MemberLocation memberLocation) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity's id and executes the delete; an id with no matching row deletes
      // nothing and does not fail.
      __deletionAdapterOfMemberLocation.handle(memberLocation);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The shared statement is acquired before the transaction and released in finally after it
    // ends, so it goes back for reuse even when execution throws.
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

  @Override
  public List<MemberLocation> loadMemberLocations(final int limit) {
    // LIMIT takes the caller's value as given: 0 yields an empty list, and SQLite treats a
    // negative limit as no limit.
    final String _sql = "SELECT * FROM table_member_location ORDER BY create_time DESC LIMIT ?";
    // Pooled query object sized for one argument; it must be released after use, which the finally
    // block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // Runs on the calling thread without copying the cursor and without a cancellation signal; the
    // returned cursor must be closed.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once before the loop, so mapping does not depend on
      // the table's column order; a missing column throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
      final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
      final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      // Presizing to the row count avoids list growth during the loop.
      final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MemberLocation _item;
        _item = new MemberLocation();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        // Text columns map SQL NULL to a null field; numeric columns are read without a null
        // check, so a stored NULL would read as 0.
        if (_cursor.isNull(_cursorIndexOfUserCode)) {
          _item.userCode = null;
        } else {
          _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
          _item.deviceCode = null;
        } else {
          _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        // Accuracy fields are read as float, while coordinates and altitude are read as double.
        _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
          _item.locationAddress = null;
        } else {
          _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      // Closes the cursor and returns the query object to the pool whether mapping succeeds or
      // throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<MemberLocation> loadMemberLocations(final String deviceCode, final int limit) {
    final String _sql = "SELECT * FROM table_member_location WHERE device_code=? ORDER BY create_time DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    // A null deviceCode is bound as NULL, and device_code = NULL is never true in SQL, so such a
    // call returns an empty list.
    if (deviceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceCode);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    __db.assertNotSuspendingTransaction();
    // Row mapping matches the unfiltered loadMemberLocations.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
      final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
      final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
      final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
      final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
      final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final MemberLocation _item;
        _item = new MemberLocation();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        if (_cursor.isNull(_cursorIndexOfUserCode)) {
          _item.userCode = null;
        } else {
          _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
        }
        if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
          _item.deviceCode = null;
        } else {
          _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
        }
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
        _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
        _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
        if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
          _item.locationAddress = null;
        } else {
          _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<MemberLocation>> loadMemberLocationsLD(final int limit) {
    final String _sql = "SELECT * FROM table_member_location ORDER BY create_time DESC LIMIT ?";
    // Bound once here and reused by every rerun of the callable below, so it cannot be released
    // after the first query.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, limit);
    // While observed, the LiveData reruns call whenever table_member_location is invalidated by a
    // write through this database; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member_location"}, false, new Callable<List<MemberLocation>>() {
      @Override
      public List<MemberLocation> call() throws Exception {
        // Each rerun opens a fresh cursor and builds a new list, closing only the cursor
        // afterwards; the statement stays bound.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MemberLocation _item;
            _item = new MemberLocation();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
              _item.deviceCode = null;
            } else {
              _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the shared statement to the pool only when this callable is garbage collected,
        // since the LiveData may rerun it at any time before then.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<MemberLocation>> loadMemberLocationsLD(final String deviceCode,
      final int limit) {
    // Same binding rules as the synchronous filtered query: a null deviceCode always yields an
    // empty result.
    final String _sql = "SELECT * FROM table_member_location WHERE device_code=? ORDER BY create_time DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceCode);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Watches the whole table, so a change to any row reruns the query, including a change to rows
    // for other devices.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member_location"}, false, new Callable<List<MemberLocation>>() {
      @Override
      public List<MemberLocation> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
          final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontal_accuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "vertical_accuracy");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final List<MemberLocation> _result = new ArrayList<MemberLocation>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final MemberLocation _item;
            _item = new MemberLocation();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            if (_cursor.isNull(_cursorIndexOfUserCode)) {
              _item.userCode = null;
            } else {
              _item.userCode = _cursor.getString(_cursorIndexOfUserCode);
            }
            if (_cursor.isNull(_cursorIndexOfDeviceCode)) {
              _item.deviceCode = null;
            } else {
              _item.deviceCode = _cursor.getString(_cursorIndexOfDeviceCode);
            }
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released here for the same reason as in the unfiltered LiveData query.
        _statement.release();
      }
    });
  }

  // Empty list: none of the columns mapped here needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
