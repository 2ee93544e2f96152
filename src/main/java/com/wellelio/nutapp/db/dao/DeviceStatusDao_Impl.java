/*
 * Writes and reads per-device status rows in device_status: long time values for scan, connection
 * and alert events, a pair of coordinates with its time and ssid, and a second "latest" set of the
 * same. Inserts run through one adapter inside a transaction that rolls back on failure and
 * replace conflicting rows. The single lookup runs synchronously on the caller's thread and
 * returns at most one status for a device id, or null.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.DeviceStatus;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DeviceStatusDao_Impl implements DeviceStatusDao {
  private final RoomDatabase __db;

  // Binds a DeviceStatus to the 19-column INSERT OR REPLACE below and is reused for every insert.
  private final EntityInsertionAdapter<DeviceStatus> __insertionAdapterOfDeviceStatus;

  public DeviceStatusDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceStatus = new EntityInsertionAdapter<DeviceStatus>(__db) {
      @Override
      public String createQuery() {
        // nullif maps an id of 0 to NULL, so the row goes in without an explicit id, while a
        // non-zero id replaces a conflicting row. The 19 placeholders match the 19 columns in
        // order.
        return "INSERT OR REPLACE INTO `device_status` (`id`,`device_id`,`create_time`,`scanned_time`,`connected_time`,`disconnected_time`,`connect_alert_time`,`disconnect_alert_time`,`low_battery_alert_time`,`left_behind_alert_time`,`find_device_alert_time`,`latitude`,`longitude`,`latlng_time`,`ssid`,`latest_latitude`,`latest_longitude`,`latest_latlng_time`,`latest_ssid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DeviceStatus value) {
        // Parameter indexes follow the column list: 1 id, 2 device_id, 3 to 11 the time columns,
        // 12 and 13 latitude and longitude, 14 latlng_time, 15 ssid, 16 to 18 the latest
        // coordinates and time, 19 latest_ssid.
        stmt.bindLong(1, value.getId());
        // Only the three string fields get a null check and are bound as SQL NULL when null; the
        // remaining fields go straight to bindLong or bindDouble.
        if (value.deviceId == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.deviceId);
        }
        stmt.bindLong(3, value.createTime);
        stmt.bindLong(4, value.scannedTime);
        stmt.bindLong(5, value.connectedTime);
        stmt.bindLong(6, value.disconnectedTime);
        stmt.bindLong(7, value.connectAlertTime);
        stmt.bindLong(8, value.disconnectAlertTime);
        stmt.bindLong(9, value.lowBatteryAlertTime);
        stmt.bindLong(10, value.leftBehindAlertTime);
        stmt.bindLong(11, value.findDeviceAlertTime);
        stmt.bindDouble(12, value.latitude);
        stmt.bindDouble(13, value.longitude);
        stmt.bindLong(14, value.latLngTime);
        if (value.ssid == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.ssid);
        }
        stmt.bindDouble(16, value.latestLatitude);
        stmt.bindDouble(17, value.latestLongitude);
        stmt.bindLong(18, value.latestLatLngTime);
        if (value.latestSSID == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.latestSSID);
        }
      }
    };
  }

  @Override
  public void insertAll(final List<DeviceStatus> records) {
    // All records in the list commit together, or none do if one insert throws.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceStatus.insert(records);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insert(final DeviceStatus record) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfDeviceStatus.insert(record);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public DeviceStatus retrieveWithDeviceId(String deviceId) {
    // LIMIT 0,1 skips no rows and returns at most one; with no ORDER BY, SQLite decides which row
    // comes back when several share a device_id.
    final String _sql = "SELECT * FROM device_status WHERE device_id=? LIMIT 0,1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null deviceId binds NULL, which device_id=? never matches, so the method returns null.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Unlike the write methods, no transaction is opened; the query runs directly and blocks the
    // calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Every column index is resolved by name before any row is read, and a missing column
      // throws.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfScannedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "scanned_time");
      final int _cursorIndexOfConnectedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connected_time");
      final int _cursorIndexOfDisconnectedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnected_time");
      final int _cursorIndexOfConnectAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "connect_alert_time");
      final int _cursorIndexOfDisconnectAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_alert_time");
      final int _cursorIndexOfLowBatteryAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "low_battery_alert_time");
      final int _cursorIndexOfLeftBehindAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind_alert_time");
      final int _cursorIndexOfFindDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "find_device_alert_time");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfLatLngTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latlng_time");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfLatestLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_latitude");
      final int _cursorIndexOfLatestLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_longitude");
      final int _cursorIndexOfLatestLatLngTime = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_latlng_time");
      final int _cursorIndexOfLatestSSID = CursorUtil.getColumnIndexOrThrow(_cursor, "latest_ssid");
      final DeviceStatus _result;
      // moveToFirst is false for an empty result, which is the only path to a null return.
      if(_cursor.moveToFirst()) {
        _result = new DeviceStatus();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        if (_cursor.isNull(_cursorIndexOfDeviceId)) {
          _result.deviceId = null;
        } else {
          _result.deviceId = _cursor.getString(_cursorIndexOfDeviceId);
        }
        _result.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.scannedTime = _cursor.getLong(_cursorIndexOfScannedTime);
        _result.connectedTime = _cursor.getLong(_cursorIndexOfConnectedTime);
        _result.disconnectedTime = _cursor.getLong(_cursorIndexOfDisconnectedTime);
        _result.connectAlertTime = _cursor.getLong(_cursorIndexOfConnectAlertTime);
        _result.disconnectAlertTime = _cursor.getLong(_cursorIndexOfDisconnectAlertTime);
        _result.lowBatteryAlertTime = _cursor.getLong(_cursorIndexOfLowBatteryAlertTime);
        _result.leftBehindAlertTime = _cursor.getLong(_cursorIndexOfLeftBehindAlertTime);
        _result.findDeviceAlertTime = _cursor.getLong(_cursorIndexOfFindDeviceAlertTime);
        _result.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _result.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        _result.latLngTime = _cursor.getLong(_cursorIndexOfLatLngTime);
        // String columns are checked for NULL so that the field is set to null explicitly instead
        // of read with getString.
        if (_cursor.isNull(_cursorIndexOfSsid)) {
          _result.ssid = null;
        } else {
          _result.ssid = _cursor.getString(_cursorIndexOfSsid);
        }
        _result.latestLatitude = _cursor.getDouble(_cursorIndexOfLatestLatitude);
        _result.latestLongitude = _cursor.getDouble(_cursorIndexOfLatestLongitude);
        _result.latestLatLngTime = _cursor.getLong(_cursorIndexOfLatestLatLngTime);
        if (_cursor.isNull(_cursorIndexOfLatestSSID)) {
          _result.latestSSID = null;
        } else {
          _result.latestSSID = _cursor.getString(_cursorIndexOfLatestSSID);
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The statement serves this one call only, so it is released right after the cursor closes,
      // even when reading throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: no type converters are required for the DeviceStatus columns.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
