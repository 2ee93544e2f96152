/*
 * Stores and reads battery-level readings in the battery_record table, each tied to a device id
 * and a creation time. Writes go through an insertion adapter, a deletion adapter and two reusable
 * delete statements. Each write runs inside its own transaction, so a failure rolls the change
 * back. Reads come in three forms: a LiveData of every row, a LiveData of one device's rows newest
 * first, and an RxJava Maybe of a device's newest rows capped by a limit. All three map cursor
 * columns into BatteryRecord objects by column name in the same way.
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

import com.wellelio.nutapp.db.entity.BatteryRecord;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BatteryRecordDao_Impl implements BatteryRecordDao {
  // Database that every write transaction and every query in this class runs against.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BatteryRecord> __insertionAdapterOfBatteryRecord;

  private final EntityDeletionOrUpdateAdapter<BatteryRecord> __deletionAdapterOfBatteryRecord;

  // Compiled once, handed out by acquire() and given back by release(), so repeated deletes by
  // device reuse one statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteByDeviceId;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public BatteryRecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBatteryRecord = new EntityInsertionAdapter<BatteryRecord>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so a record whose id is still 0 goes in without
        // an explicit id. Any other id is written as given, and OR REPLACE overwrites a row it
        // conflicts with instead of failing.
        return "INSERT OR REPLACE INTO `battery_record` (`id`,`create_time`,`device_id`,`battery_level`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatteryRecord value) {
        // Parameter positions follow the column list in the INSERT: 1 id, 2 create_time, 3
        // device_id, 4 battery_level.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.createTime);
        // A null deviceId is stored as SQL NULL rather than passed to bindString.
        if (value.deviceId == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.deviceId);
        }
        stmt.bindLong(4, value.batteryLevel);
      }
    };
    this.__deletionAdapterOfBatteryRecord = new EntityDeletionOrUpdateAdapter<BatteryRecord>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched only on id, so a record whose id was never set (0) deletes nothing
        // unless some row has id 0.
        return "DELETE FROM `battery_record` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BatteryRecord value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteByDeviceId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM battery_record WHERE device_id=?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM battery_record";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<BatteryRecord> records) {
    // The whole list is written in one transaction: if any insert throws, setTransactionSuccessful
    // is skipped and endTransaction rolls back, so either all records land or none do.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBatteryRecord.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final BatteryRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfBatteryRecord.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final BatteryRecord record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle deletes the row whose id matches the record's id; the record's other field values
      // play no part.
      __deletionAdapterOfBatteryRecord.handle(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByDeviceId(final String deviceId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens, and released in finally
    // after endTransaction, so it goes back to the shared slot even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByDeviceId.acquire();
    int _argIndex = 1;
    // Passing null binds NULL, and device_id=NULL is never true in SQL, so a null id deletes no
    // rows rather than the rows whose device_id is null.
    if (deviceId == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, deviceId);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByDeviceId.release(_stmt);
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // With no WHERE clause every battery_record row is removed, and the transaction still makes
      // the delete all-or-nothing.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public LiveData<List<BatteryRecord>> loadBatteryRecords() {
    final String _sql = "SELECT * FROM battery_record";
    // The query has no parameters, hence an argument count of 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData reruns the callable whenever the battery_record table is reported changed, so
    // observers get a fresh full list after each insert or delete through this database. The false
    // argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"battery_record"}, false, new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        // false asks for the cursor as returned, without copying it, and null means no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because the query uses SELECT *, and a missing column
          // throws rather than reading the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
          // getCount presizes the list; an empty table yields an empty list, never null.
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BatteryRecord _item;
            _item = new BatteryRecord();
            final int _tmpId;
            // The id is read as an int even though insert binds it as a long.
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The same bound query is reused on every rerun, so it is released only when the callable
        // itself is finalized, not after each run.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<BatteryRecord>> loadBatteryRecords(String deviceId) {
    // Rows come back newest first by create_time. As with deleteByDeviceId, a null deviceId binds
    // NULL and matches no rows, giving an empty list.
    final String _sql = "SELECT * FROM battery_record WHERE device_id=? ORDER BY create_time DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    return __db.getInvalidationTracker().createLiveData(new String[]{"battery_record"}, false, new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BatteryRecord _item;
            _item = new BatteryRecord();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _result.add(_item);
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

  @Override
  public Maybe<List<BatteryRecord>> loadBatteryRecordsRX(String deviceId, int limit) {
    // LIMIT applies after the sort, so a limit of 5 yields at most the five most recent readings
    // for the device; a negative limit leaves SQLite with no upper bound.
    final String _sql = "SELECT * FROM battery_record WHERE device_id=? ORDER BY create_time DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, limit);
    // Maybe.fromCallable runs the query on each subscription, on whatever scheduler the caller
    // subscribes with. Because the callable always returns a list, the Maybe succeeds with an
    // empty list when nothing matches rather than completing empty.
    return Maybe.fromCallable(new Callable<List<BatteryRecord>>() {
      @Override
      public List<BatteryRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "battery_level");
          final List<BatteryRecord> _result = new ArrayList<BatteryRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final BatteryRecord _item;
            _item = new BatteryRecord();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _result.add(_item);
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

  // Returns an empty list: no type converters are needed, since every field is bound and read with
  // a plain cursor or statement call.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
