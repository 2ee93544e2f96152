/*
 * Stores LocationRecord rows in the location_record table and reads them back as observable lists.
 * Both insert methods use one shared insertion adapter, each inside its own transaction. Each read
 * method acquires its statement once. It then gives a Callable to the invalidation tracker, which
 * re-runs the query after changes to location_record and pushes a fresh list to observers. The
 * nested LocationFinder is flattened into the uuid column on write and rebuilt from that column on
 * read.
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

import com.wellelio.nutapp.db.entity.LocationFinder;
import com.wellelio.nutapp.db.entity.LocationRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class LocationRecordDao_Impl implements LocationRecordDao {
  // Database that supplies the transactions, the invalidation tracker and the connection that
  // every query here uses.
  private final RoomDatabase db;

  // Built once in the constructor and shared by both insert methods; it holds the INSERT statement
  // and binds each record's fields to it.
  private final EntityInsertionAdapter<LocationRecord> insertionAdapter;

  public LocationRecordDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapter = new EntityInsertionAdapter<LocationRecord>(db) {
      @Override
      public String createQuery() {
        // Placeholders map in order to the twelve listed columns. nullif(?, 0) stores an id of 0
        // as NULL rather than 0. OR REPLACE means a row that clashes on a unique constraint is
        // removed and the new one is written in its place.
        return "INSERT OR REPLACE INTO `location_record` (`id`,`device_id`,`type`,`create_time`,`latitude`,`longitude`,`horizontalAccuracy`,`altitude`,`verticalAccuracy`,`location_source`,`address`,`uuid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, LocationRecord value) {
        // Index 1 carries the id, which nullif turns into NULL when it is 0.
        stmt.bindLong(1, value.getId());
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.type);
        stmt.bindLong(4, value.createTime);
        stmt.bindDouble(5, value.latitude);
        stmt.bindDouble(6, value.longitude);
        stmt.bindDouble(7, value.horizontalAccuracy);
        stmt.bindDouble(8, value.altitude);
        stmt.bindDouble(9, value.verticalAccuracy);
        stmt.bindLong(10, value.locationSource);
        if (value.locationAddress == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.locationAddress);
        }

        // A missing finder and a finder with no uuid both store NULL. The read methods turn a NULL
        // uuid back into a null finder, so a finder without a uuid does not survive a write and
        // read.
        if (value.finder != null) {
          if (value.finder.uuid == null) {
            stmt.bindNull(12);
          } else {
            stmt.bindString(12, value.finder.uuid);
          }
        } else {
          stmt.bindNull(12);
        }
      }
    };
  }

  // Writes the whole list in one transaction. If any row throws, setTransactionSuccessful is
  // skipped and endTransaction rolls back every row from this call. An empty list commits with no
  // rows written.
  @Override
  public void insertAll(final List<LocationRecord> locationRecord) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(locationRecord);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Same transaction pattern as insertAll for one record; the write commits only if binding and
  // executing finish without an exception.
  @Override
  public void insert(final LocationRecord locationRecord) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      insertionAdapter.insert(locationRecord);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  // Returns every row with no ORDER BY, so row order is not fixed; the statement takes no
  // parameters. The LiveData re-runs the query after writes to location_record, including those
  // made by insert and insertAll.
  @Override
  public LiveData<List<LocationRecord>> loadLocationRecords() {
    final String _sql = "SELECT * FROM location_record";
    // Acquired once per call and reused by every re-run of the Callable below; it goes back to the
    // pool only in finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        // The cursor is closed in the finally block even when mapping a row throws.
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws if
          // the result lacks any of these columns.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
          final int _cursorIndexOfLocationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "location_source");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          // Sized to the row count, so adding rows never has to grow the list.
          final List<LocationRecord> _result = new ArrayList<LocationRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LocationFinder _tmpFinder;
            // A non-NULL uuid creates a finder holding it; a NULL uuid leaves the record's finder
            // null.
            if (!(_cursor.isNull(_cursorIndexOfUuid))) {
              _tmpFinder = new LocationFinder();
              if (_cursor.isNull(_cursorIndexOfUuid)) {
                _tmpFinder.uuid = null;
              } else {
                _tmpFinder.uuid = _cursor.getString(_cursorIndexOfUuid);
              }
            }  else  {
              _tmpFinder = null;
            }
            final LocationRecord _item;
            _item = new LocationRecord();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            // The accuracies are written with bindDouble but read with getFloat, so they come back
            // at float precision.
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            _item.locationSource = _cursor.getInt(_cursorIndexOfLocationSource);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _item.finder = _tmpFinder;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the statement to the pool only once the Callable is garbage-collected, which keeps
      // it usable for as long as the LiveData can re-run the query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Returns at most limit rows for one device, newest create_time first; for example, a limit of 5
  // yields the five latest rows. A null deviceId binds NULL, and device_id = NULL matches no row,
  // so that list is empty. SQLite treats a negative LIMIT as no limit.
  @Override
  public LiveData<List<LocationRecord>> loadLocationRecords(final String deviceId, final int limit) {
    final String _sql = "SELECT * FROM location_record WHERE device_id=? ORDER BY create_time DESC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    if (deviceId == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindString(1, deviceId);
    }
    // Both arguments are bound here once, so every later re-run repeats the same device and limit.
    _statement.bindLong(2, limit);
    return db.getInvalidationTracker().createLiveData(new String[]{"location_record"}, false, new Callable<List<LocationRecord>>() {
      @Override
      public List<LocationRecord> call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfHorizontalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "horizontalAccuracy");
          final int _cursorIndexOfAltitude = CursorUtil.getColumnIndexOrThrow(_cursor, "altitude");
          final int _cursorIndexOfVerticalAccuracy = CursorUtil.getColumnIndexOrThrow(_cursor, "verticalAccuracy");
          final int _cursorIndexOfLocationSource = CursorUtil.getColumnIndexOrThrow(_cursor, "location_source");
          final int _cursorIndexOfLocationAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "address");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final List<LocationRecord> _result = new ArrayList<LocationRecord>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final LocationFinder _tmpFinder;
            // Row mapping is the same as in the unfiltered query, including the finder rebuilt
            // from uuid.
            if (!(_cursor.isNull(_cursorIndexOfUuid))) {
              _tmpFinder = new LocationFinder();
              if (_cursor.isNull(_cursorIndexOfUuid)) {
                _tmpFinder.uuid = null;
              } else {
                _tmpFinder.uuid = _cursor.getString(_cursorIndexOfUuid);
              }
            }  else  {
              _tmpFinder = null;
            }
            final LocationRecord _item;
            _item = new LocationRecord();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            if (_cursor.isNull(_cursorIndexOfDeviceId)) {
              _item.deviceId = null;
            } else {
              _item.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
            }
            _item.type = _cursor.getInt(_cursorIndexOfType);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            _item.horizontalAccuracy = _cursor.getFloat(_cursorIndexOfHorizontalAccuracy);
            _item.altitude = _cursor.getDouble(_cursorIndexOfAltitude);
            _item.verticalAccuracy = _cursor.getFloat(_cursorIndexOfVerticalAccuracy);
            _item.locationSource = _cursor.getInt(_cursorIndexOfLocationSource);
            if (_cursor.isNull(_cursorIndexOfLocationAddress)) {
              _item.locationAddress = null;
            } else {
              _item.locationAddress = _cursor.getString(_cursorIndexOfLocationAddress);
            }
            _item.finder = _tmpFinder;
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

  // Returns an empty list because every column maps to a primitive or String field, which needs no
  // type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
