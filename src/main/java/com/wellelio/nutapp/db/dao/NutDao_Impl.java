/*
 * Maps Nut objects to and from rows of the nuts table: the constructor prepares an insert adapter,
 * a delete-by-id adapter and a shared delete-all statement, and each write runs in its own
 * transaction so a failure rolls back the whole call. Every read acquires a query, resolves column
 * indices by name and copies each row into a new Nut, rebuilding the embedded PositionRecord only
 * when one of its six columns holds a value. Reads are blocking, RxJava Maybe or LiveData; the
 * last two defer the query until subscription or observation and keep their statement until their
 * callable is collected.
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

import com.wellelio.nutapp.db.converter.Converters;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PositionRecord;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements NutDao against one RoomDatabase; the two adapters and the shared statement are
 * created once per instance and stay tied to the database passed in, so an instance must not be
 * reused with another database.
 */
@SuppressWarnings("unchecked")
public final class NutDao_Impl implements NutDao {
  /**
   * The database every method runs against; the adapters and the shared statement are built on
   * this same instance, and each read passes it to DBUtil.query.
   */
  private final RoomDatabase __db;

  /**
   * Writes one Nut per execution with INSERT OR REPLACE; both insertNut and insertNuts go through
   * it, so the conflict rule below applies to single and batch inserts alike.
   */
  private final EntityInsertionAdapter<Nut> __insertionAdapterOfNut;

  /**
   * Deletes by primary key only: just the id of the passed Nut is bound, so its other fields may
   * differ from the stored row without affecting the delete.
   */
  private final EntityDeletionOrUpdateAdapter<Nut> __deletionAdapterOfNut;

  /**
   * Reusable DELETE FROM nuts statement; deleteAll has to acquire it and give it back with
   * release, or later calls cannot reuse the compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Only builds the three statement holders; no SQL is compiled or run here, each holder asks for
   * its query text through createQuery when its statement is first acquired.
   */
  public NutDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfNut = new EntityInsertionAdapter<Nut>(__db) {
      @Override
      public String createQuery() {
        // With OR REPLACE, a row that clashes on a unique or primary key is removed and this one
        // written in its place, so re-inserting a Nut with an existing id overwrites the old row.
        // nullif(?, 0) sends NULL when the bound id is 0 and the id itself otherwise: id 0 reaches
        // the table as NULL, id 7 as 7. The 46 column names and 46 placeholders must stay in the
        // same order as the bind indices below.
        return "INSERT OR REPLACE INTO `nuts` (`id`,`isMine`,`uuid`,`tag_id`,`device_id`,`name`,`description`,`remark`,`category`,`status`,`avatar`,`device_name`,`mode`,`latitude`,`longitude`,`device_pw_msb`,`device_pw_lsb`,`firmware`,`hardware`,`article_shares`,`create_time`,`update_time`,`manufacture_name`,`find_phone`,`two_way_anti_Lost`,`ble_device_alert_time`,`device_alert_period_start`,`device_alert_period_end`,`disconnect_remind`,`disconnect_repeat_remind`,`reremind`,`remind_time`,`disconnect_ringtone`,`left_behind`,`nut_status`,`sync_state`,`rf_config`,`new_found_location`,`temp_silent_time`,`device_battery`,`position_uuid`,`articleStatus`,`createTime`,`position_latitude`,`position_longitude`,`height`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nut value) {
        // Index 1 feeds the nullif placeholder, so a Nut whose id is still 0 is inserted without a
        // fixed id. bind reads value.id first, so a null Nut fails right here.
        stmt.bindLong(1, value.id);
        final int _tmp;
        // Booleans are stored as integers: true writes 1 and false writes 0; every reader turns
        // any non-zero value back into true.
        _tmp = value.isMine ? 1 : 0;
        stmt.bindLong(2, _tmp);
        // Nullable strings need an explicit bindNull, since bindString is only called with a
        // non-null value; the same check guards every String column of the row.
        if (value.uuid == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.uuid);
        }
        if (value.tagId == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.tagId);
        }
        if (value.bleDeviceId == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.bleDeviceId);
        }
        if (value.name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.name);
        }
        if (value.description == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.description);
        }
        if (value.remark == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.remark);
        }
        if (value.category == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.category);
        }
        if (value.strStatus == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.strStatus);
        }
        if (value.picUrl == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.picUrl);
        }
        // productId is written into the device_name column as a long; every reader takes that same
        // column back with getInt.
        stmt.bindLong(12, value.productId);
        stmt.bindLong(13, value.mode);
        // These are the Nut's own coordinates at indices 14 and 15; the embedded position record
        // has its own latitude and longitude columns at 44 and 45.
        stmt.bindDouble(14, value.latitude);
        stmt.bindDouble(15, value.longitude);
        // The two device_pw halves are separate text columns, each nullable on its own, so a Nut
        // can store one without the other.
        if (value.devicePwMsb == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.devicePwMsb);
        }
        if (value.devicePwLsb == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.devicePwLsb);
        }
        // Firmware and hardware are stored as whatever text the Nut holds; nothing checks their
        // format before binding.
        if (value.firmware == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, value.firmware);
        }
        if (value.hardware == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.hardware);
        }
        // sharedUsers is flattened into one string by Converters.fromShareUserList before binding;
        // a null result is stored as NULL, and readers rebuild the list from this column with
        // Converters.nutShareUserListFromString.
        final String _tmp_1 = Converters.fromShareUserList(value.sharedUsers);
        if (_tmp_1 == null) {
          stmt.bindNull(20);
        } else {
          stmt.bindString(20, _tmp_1);
        }
        // Both timestamps are bound as longs exactly as held; no unit conversion happens on the
        // way in or out.
        stmt.bindLong(21, value.createTime);
        stmt.bindLong(22, value.updateTime);
        if (value.manufactureName == null) {
          stmt.bindNull(23);
        } else {
          stmt.bindString(23, value.manufactureName);
        }
        // Indices 24 through 36 are plain int settings bound in column order; swapping two of
        // these lines would quietly store each value in the other's column, since all share the
        // same type.
        stmt.bindLong(24, value.findPhone);
        stmt.bindLong(25, value.twoWayAntiLost);
        stmt.bindLong(26, value.bleDeviceAlertTime);
        stmt.bindLong(27, value.deviceAlertPeriodStart);
        stmt.bindLong(28, value.deviceAlertPeriodEnd);
        stmt.bindLong(29, value.disconnectRemind);
        stmt.bindLong(30, value.disconnectRepeatRemind);
        stmt.bindLong(31, value.reRemind);
        stmt.bindLong(32, value.remindTime);
        stmt.bindLong(33, value.disconnectRingtone);
        stmt.bindLong(34, value.leftBehind);
        stmt.bindLong(35, value.nutStatus);
        // syncServerState lands in sync_state, the column the list queries filter on; a value of 1
        // hides the row from loadNuts, loadNutsRX and loadNutsLD, a value of 0 hides it from
        // loadNeedSyncRX.
        stmt.bindLong(36, value.syncServerState);
        if (value.rfConfigs == null) {
          stmt.bindNull(37);
        } else {
          stmt.bindString(37, value.rfConfigs);
        }
        final int _tmp_2;
        // isNewFoundLocation uses the same 1 or 0 encoding as isMine.
        _tmp_2 = value.isNewFoundLocation ? 1 : 0;
        stmt.bindLong(38, _tmp_2);
        // tempSilentTime is a long and batteryLevel an int, both bound with bindLong as SQLite
        // integers.
        stmt.bindLong(39, value.tempSilentTime);
        stmt.bindLong(40, value.batteryLevel);
        // PositionRecord is embedded: its fields fill the last six columns of this same row rather
        // than a separate table.
        final PositionRecord _tmpPositionRecord = value.positionRecord;
        // With a record present, its numeric fields are always bound as numbers, so even a record
        // whose uuid and articleStatus are null is read back as a non-null record.
        if (_tmpPositionRecord != null) {
          if (_tmpPositionRecord.uuid == null) {
            stmt.bindNull(41);
          } else {
            stmt.bindString(41, _tmpPositionRecord.uuid);
          }
          if (_tmpPositionRecord.articleStatus == null) {
            stmt.bindNull(42);
          } else {
            stmt.bindString(42, _tmpPositionRecord.articleStatus);
          }
          // The record's createTime goes to the createTime column at index 43, apart from the
          // Nut's own create_time at index 21.
          stmt.bindLong(43, _tmpPositionRecord.createTime);
          stmt.bindDouble(44, _tmpPositionRecord.latitude);
          stmt.bindDouble(45, _tmpPositionRecord.longitude);
          // height fills the last placeholder; adding a column means extending the SQL column
          // list, the VALUES list and this index sequence together.
          stmt.bindLong(46, _tmpPositionRecord.height);
        } else {
          // A null record writes NULL to all six columns; readers treat the all-NULL case as no
          // record, so a null positionRecord reads back as null.
          stmt.bindNull(41);
          stmt.bindNull(42);
          stmt.bindNull(43);
          stmt.bindNull(44);
          stmt.bindNull(45);
          stmt.bindNull(46);
        }
      }
    };
    this.__deletionAdapterOfNut = new EntityDeletionOrUpdateAdapter<Nut>(__db) {
      @Override
      public String createQuery() {
        // Only id identifies the row; a Nut whose id matches no row deletes nothing and raises no
        // error here.
        return "DELETE FROM `nuts` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Nut value) {
        // Binding the id is the whole of the per-entity work; handle executes the statement once
        // for the given Nut.
        stmt.bindLong(1, value.id);
      }
    };
    // Shared so that repeated deleteAll calls can reuse one compiled statement instead of
    // preparing a new one every time.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // No WHERE clause: every row goes, whatever its sync_state, including rows the list
        // queries would have hidden.
        final String _query = "DELETE FROM nuts";
        return _query;
      }
    };
  }

  /**
   * Inserts the whole list in one transaction: either every Nut is written or, if one throws, none
   * is. An empty list opens and commits a transaction that writes nothing. Repeated ids are
   * applied in list order under OR REPLACE, so for two Nuts both with id 3 the later one is what
   * remains.
   */
  @Override
  public void insertNuts(final List<Nut> nuts) {
    // Room checks that this blocking call is not made from inside a suspending transaction, and
    // throws if it is, before any work starts.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfNut.insert(nuts);
      // Success is marked only after insert returns; if insert throws, this line is skipped and
      // endTransaction rolls back every row of the batch.
      __db.setTransactionSuccessful();
    } finally {
      // Runs on both the normal and the exception path, so the transaction is never left open.
      __db.endTransaction();
    }
  }

  /**
   * Single-row form of insertNuts with the same replace-on-conflict rule and the same
   * commit-or-roll-back handling around one statement.
   */
  @Override
  public void insertNut(final Nut nut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Hands the Nut to the bind method above, which reads all 46 values from it; a null
      // positionRecord is allowed and stored as six NULLs.
      __insertionAdapterOfNut.insert(nut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the row whose id equals nut.id inside its own transaction; a Nut that matches no row
   * leaves the table unchanged without error.
   */
  @Override
  public void delete(final Nut nut) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds only the id and runs the DELETE; the number of affected rows it returns is
      // not used here.
      __deletionAdapterOfNut.handle(nut);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Empties the nuts table in one transaction; any LiveData from loadNutsLD or loadNut is then
   * re-queried because the nuts table changed.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction starts and given back in the finally block
    // after it ends; without release it would stay marked in use and later calls could not reuse
    // it.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns how many rows were removed; the count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Blocking read of every row whose sync_state is not 1. Example: rows with sync_state 0, 1 and 2
   * give a list of the 0 and 2 rows; a NULL sync_state would also be left out, since NULL != 1 is
   * not true in SQL. There is no ORDER BY, so list order is whatever SQLite returns. Nothing
   * matching gives an empty list, never null.
   */
  @Override
  public List<Nut> loadNuts() {
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    // Acquires a pooled query with zero arguments; it is released in the finally block together
    // with the cursor.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query on the calling thread; the false and null arguments ask for no cursor copy
    // and no cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are resolved by name once before the loop; each lookup throws if its
      // column is absent, so a schema that drops or renames a column fails here instead of reading
      // wrong data.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      // productId is fed from the device_name column, matching where the insert adapter wrote it.
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      // The position record reads from position_uuid, articleStatus, createTime,
      // position_latitude, position_longitude and height; createTime here is a different column
      // from the Nut's create_time.
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      // Sized from the row count so the list does not have to grow while it is filled.
      final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
      // moveToNext starts from before the first row, so each row is visited once and an empty
      // result skips the loop entirely.
      while(_cursor.moveToNext()) {
        final Nut _item;
        final PositionRecord _tmpPositionRecord;
        // A PositionRecord is built only when at least one of its six columns is non-NULL.
        // Example: all six NULL gives positionRecord null, while height 0 with the other five NULL
        // still builds a record whose uuid and articleStatus are null.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpPositionRecord = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpPositionRecord.uuid = null;
          } else {
            _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpPositionRecord.articleStatus = null;
          } else {
            _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          // Only the two string fields get null checks; the four numeric fields are read straight
          // into primitives, which cannot hold null.
          _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
        }  else  {
          _tmpPositionRecord = null;
        }
        _item = new Nut();
        // id was bound with bindLong on insert and is read back here with getInt.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        // Any non-zero stored value means true: 1 or 2 both give isMine true, only 0 gives false.
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _item.isMine = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _item.tagId = null;
        } else {
          _item.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
          _item.bleDeviceId = null;
        } else {
          _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStrStatus)) {
          _item.strStatus = null;
        } else {
          _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
        }
        if (_cursor.isNull(_cursorIndexOfPicUrl)) {
          _item.picUrl = null;
        } else {
          _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
        }
        // device_name is read as an int into productId, the reverse of the bindLong at index 12 on
        // insert.
        _item.productId = _cursor.getInt(_cursorIndexOfProductId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _item.devicePwMsb = null;
        } else {
          _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _item.devicePwLsb = null;
        } else {
          _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _item.firmware = null;
        } else {
          _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _item.hardware = null;
        } else {
          _item.hardware = _cursor.getString(_cursorIndexOfHardware);
        }
        // The raw string stays null when the column is NULL and is passed to
        // nutShareUserListFromString either way, so what a missing share list becomes is decided
        // by that converter.
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
        }
        _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        // The settings from find_phone to sync_state are copied as plain ints with no null branch,
        // mirroring the bindLong calls on insert.
        _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
        _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
        _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
        _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
        _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
        if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
          _item.rfConfigs = null;
        } else {
          _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
        _item.isNewFoundLocation = _tmp_2 != 0;
        // tempSilentTime is read as a long, like the two timestamps, while the neighbouring
        // settings are ints.
        _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        // Attaches the record built at the top of this iteration, which is null when all six
        // position columns were NULL.
        _item.positionRecord = _tmpPositionRecord;
        _result.add(_item);
      }
      // The list is handed back only after every row is mapped; a throw mid-way means the caller
      // gets nothing, not a partial list.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen on every path, including a throw
      // from getColumnIndexOrThrow.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Same filter and mapping as loadNuts, wrapped in a Maybe that runs the query each time it is
   * subscribed, on whatever scheduler the subscriber uses. The callable always returns a list, so
   * the Maybe emits a value, possibly an empty list, rather than completing empty; a query failure
   * arrives as onError.
   */
  @Override
  public Maybe<List<Nut>> loadNutsRX() {
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    // The statement is acquired once, when this method is called, and shared by every later run of
    // the callable below, not re-acquired per subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // Unlike loadNuts, no suspending-transaction check is made before this query runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Indices are resolved again on every run, because each subscription opens a new cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // A new list is built per run, so two subscribers never share the same list object.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpPositionRecord;
            // A record with latitude 0.0 and longitude 0.0 is still rebuilt here, because stored
            // zeros are non-NULL and count as present.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpPositionRecord = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpPositionRecord.uuid = null;
              } else {
                _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpPositionRecord.articleStatus = null;
              } else {
                _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
            }  else  {
              _tmpPositionRecord = null;
            }
            _item = new Nut();
            // The primary key is copied first, before any other field of the item.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isMine = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
              _item.bleDeviceId = null;
            } else {
              _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStrStatus)) {
              _item.strStatus = null;
            } else {
              _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
            }
            if (_cursor.isNull(_cursorIndexOfPicUrl)) {
              _item.picUrl = null;
            } else {
              _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
            }
            // As in the blocking read, productId comes from the device_name column.
            _item.productId = _cursor.getInt(_cursorIndexOfProductId);
            _item.mode = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePwMsb = null;
            } else {
              _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePwLsb = null;
            } else {
              _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmware = null;
            } else {
              _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardware = null;
            } else {
              _item.hardware = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
            }
            // The share list is rebuilt by the converter, mirroring fromShareUserList on insert.
            _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufactureName = null;
            } else {
              _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
            _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
            _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
            // syncServerState is read back unchanged; because of this query's filter it is never 1
            // in the emitted list.
            _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
            if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
              _item.rfConfigs = null;
            } else {
              _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
            // Same non-zero rule as isMine: a stored 1 sets isNewFoundLocation to true.
            _item.isNewFoundLocation = _tmp_2 != 0;
            _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _item.positionRecord = _tmpPositionRecord;
            _result.add(_item);
          }
          // Returned to Maybe.fromCallable, which emits it as the single success value.
          return _result;
        } finally {
          // Only the cursor is closed after a run; the statement has to survive so the same Maybe
          // can be subscribed again.
          _cursor.close();
        }
      }

      // The query goes back to Room's pool only when this callable object is garbage-collected,
      // which is what lets repeated subscriptions reuse the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns LiveData that re-runs the sync_state != 1 query whenever the nuts table is invalidated
   * while the LiveData is observed, emitting a fresh list each time. The false argument means each
   * run is not wrapped in a transaction.
   */
  @Override
  public LiveData<List<Nut>> loadNutsLD() {
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=1";
    // Acquired once for the life of the LiveData; every re-query after an invalidation reuses it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Only the nuts table is watched; writes to any other table never trigger a re-query here.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nuts"}, false, new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // Runs on Room's query executor when the LiveData becomes active or nuts changes, never on
        // the thread that called loadNutsLD.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Resolved afresh on every re-query, since each run opens its own cursor.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // Each invalidation produces a brand-new list, so observers can compare it with the
          // previous emission by reference.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpPositionRecord;
            // The record stays null only when all six position columns are NULL; any single stored
            // value, even a zero height, brings it back.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpPositionRecord = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpPositionRecord.uuid = null;
              } else {
                _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpPositionRecord.articleStatus = null;
              } else {
                _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              // The record's createTime is read as a long from the createTime column, not from the
              // Nut's create_time.
              _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
            }  else  {
              _tmpPositionRecord = null;
            }
            _item = new Nut();
            // id comes back as an int from the same column that nullif filled on insert.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isMine = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
              _item.bleDeviceId = null;
            } else {
              _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStrStatus)) {
              _item.strStatus = null;
            } else {
              _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
            }
            if (_cursor.isNull(_cursorIndexOfPicUrl)) {
              _item.picUrl = null;
            } else {
              _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
            }
            // productId again comes from device_name, as in every reader of this table.
            _item.productId = _cursor.getInt(_cursorIndexOfProductId);
            _item.mode = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePwMsb = null;
            } else {
              _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePwLsb = null;
            } else {
              _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmware = null;
            } else {
              _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardware = null;
            } else {
              _item.hardware = _cursor.getString(_cursorIndexOfHardware);
            }
            // A NULL article_shares column yields a null string, which still goes through the
            // converter below.
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
            }
            _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufactureName = null;
            } else {
              _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
            _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
            _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
            // Rows reaching this point never have sync_state 1, because the query filters them
            // out.
            _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
            if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
              _item.rfConfigs = null;
            } else {
              _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
            // A stored 0 here gives isNewFoundLocation false; any other value gives true.
            _item.isNewFoundLocation = _tmp_2 != 0;
            _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            // Attaches the record built earlier in this iteration, or null when its columns were
            // all NULL.
            _item.positionRecord = _tmpPositionRecord;
            _result.add(_item);
          }
          // This list becomes the LiveData's new value after the run finishes.
          return _result;
        } finally {
          // Only the cursor is closed; the statement is kept for the next invalidation-driven run.
          _cursor.close();
        }
      }

      // Hands the query back to Room's pool once this callable is collected; until then each
      // re-run binds nothing new and reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reads every row whose sync_state is not 0, the counterpart of loadNutsRX. Example: rows with
   * sync_state 0, 1 and 2 give the 1 and 2 rows, so a row with 2 appears in this list and in
   * loadNuts as well. Subscription, empty-result and error behaviour match loadNutsRX.
   */
  @Override
  public Maybe<List<Nut>> loadNeedSyncRX() {
    // The only difference from loadNutsRX is the 0 in this filter.
    final String _sql = "SELECT * FROM nuts WHERE sync_state!=0";
    // Acquired at call time and kept until the callable is collected, as in loadNutsRX.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Nut>>() {
      @Override
      public List<Nut> call() throws Exception {
        // Opens a new cursor for each subscription; nothing is cached between runs.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // A fresh list for each run; an empty table or all rows at sync_state 0 give an empty
          // list.
          final List<Nut> _result = new ArrayList<Nut>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Nut _item;
            final PositionRecord _tmpPositionRecord;
            // Same six-column presence test as the other readers: a record comes back whenever any
            // of position_uuid, articleStatus, createTime, position_latitude, position_longitude
            // or height is non-NULL.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpPositionRecord = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpPositionRecord.uuid = null;
              } else {
                _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpPositionRecord.articleStatus = null;
              } else {
                _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
            }  else  {
              _tmpPositionRecord = null;
            }
            _item = new Nut();
            // The id read here is what delete and insert use to find this row again.
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isMine = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
              _item.bleDeviceId = null;
            } else {
              _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStrStatus)) {
              _item.strStatus = null;
            } else {
              _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
            }
            if (_cursor.isNull(_cursorIndexOfPicUrl)) {
              _item.picUrl = null;
            } else {
              _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
            }
            // productId again comes from the device_name column.
            _item.productId = _cursor.getInt(_cursorIndexOfProductId);
            _item.mode = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePwMsb = null;
            } else {
              _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePwLsb = null;
            } else {
              _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmware = null;
            } else {
              _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardware = null;
            } else {
              _item.hardware = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
            }
            // The share list is rebuilt from its stored string by the same converter as the other
            // reads.
            _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufactureName = null;
            } else {
              _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
            _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
            _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
            // Rows emitted here carry a sync_state other than 0, such as 1 or 2.
            _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
            if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
              _item.rfConfigs = null;
            } else {
              _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
            _item.isNewFoundLocation = _tmp_2 != 0;
            // tempSilentTime is a long, read with getLong to match the bindLong on insert.
            _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            _item.positionRecord = _tmpPositionRecord;
            // Every matching row is added; nothing is merged or de-duplicated.
            _result.add(_item);
          }
          // The Maybe emits this list, empty or not, as its success value.
          return _result;
        } finally {
          // Closes only the cursor; the statement is released later by finalize.
          _cursor.close();
        }
      }

      // Releases the query once this callable is garbage-collected, the same arrangement as
      // loadNutsRX.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Watches the row with the given device_id and emits one Nut, or null when no row matches. If
   * several rows share the id, only the first the cursor returns is used. The argument is bound
   * once here, so the LiveData tracks this same id for its whole life.
   */
  @Override
  public LiveData<Nut> loadNut(final String deviceId) {
    // device_id is the column the insert adapter filled from bleDeviceId.
    final String _sql = "SELECT * FROM nuts WHERE device_id=?";
    // The 1 reserves a single bind argument for the device id.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    // SQLite bind arguments are numbered from 1, so the only argument uses index 1.
    int _argIndex = 1;
    // A null id binds SQL NULL, and device_id=NULL is never true in SQL, so the LiveData then
    // always emits null.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Re-queries whenever nuts changes, so deleting the matching row makes the LiveData emit null
    // on the next run.
    return __db.getInvalidationTracker().createLiveData(new String[]{"nuts"}, false, new Callable<Nut>() {
      @Override
      public Nut call() throws Exception {
        // Runs on Room's query executor, like loadNutsLD, using the id bound above.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
          final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
          final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
          final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
          final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
          final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
          final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
          final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
          final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
          final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
          final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
          final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
          final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
          final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
          final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
          final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
          final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
          final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
          final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
          final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
          final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
          final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
          final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
          final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
          final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
          final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
          final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
          final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
          final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
          final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
          final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
          final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
          final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
          final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
          final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
          final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
          final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
          final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
          final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
          final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
          final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
          // Stays null unless the cursor has at least one row.
          final Nut _result;
          // moveToFirst both checks for a row and positions on it; any further matching rows are
          // ignored.
          if(_cursor.moveToFirst()) {
            final Nut _item;
            final PositionRecord _tmpPositionRecord;
            // The embedded record is rebuilt only when one of its six columns is non-NULL, the
            // same rule as the list readers.
            if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
              _tmpPositionRecord = new PositionRecord();
              if (_cursor.isNull(_cursorIndexOfUuid_1)) {
                _tmpPositionRecord.uuid = null;
              } else {
                _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
              }
              if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
                _tmpPositionRecord.articleStatus = null;
              } else {
                _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
              }
              _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
              _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
              _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
              _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
            }  else  {
              _tmpPositionRecord = null;
            }
            // One Nut is built for the first row only; the mapping below matches the list readers
            // field for field.
            _item = new Nut();
            _item.id = _cursor.getInt(_cursorIndexOfId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMine);
            _item.isMine = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfUuid)) {
              _item.uuid = null;
            } else {
              _item.uuid = _cursor.getString(_cursorIndexOfUuid);
            }
            if (_cursor.isNull(_cursorIndexOfTagId)) {
              _item.tagId = null;
            } else {
              _item.tagId = _cursor.getString(_cursorIndexOfTagId);
            }
            if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
              _item.bleDeviceId = null;
            } else {
              _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
            }
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            if (_cursor.isNull(_cursorIndexOfDescription)) {
              _item.description = null;
            } else {
              _item.description = _cursor.getString(_cursorIndexOfDescription);
            }
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            if (_cursor.isNull(_cursorIndexOfCategory)) {
              _item.category = null;
            } else {
              _item.category = _cursor.getString(_cursorIndexOfCategory);
            }
            if (_cursor.isNull(_cursorIndexOfStrStatus)) {
              _item.strStatus = null;
            } else {
              _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
            }
            if (_cursor.isNull(_cursorIndexOfPicUrl)) {
              _item.picUrl = null;
            } else {
              _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
            }
            _item.productId = _cursor.getInt(_cursorIndexOfProductId);
            _item.mode = _cursor.getInt(_cursorIndexOfMode);
            _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
            _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
            if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
              _item.devicePwMsb = null;
            } else {
              _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
            }
            if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
              _item.devicePwLsb = null;
            } else {
              _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
            }
            if (_cursor.isNull(_cursorIndexOfFirmware)) {
              _item.firmware = null;
            } else {
              _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
            }
            if (_cursor.isNull(_cursorIndexOfHardware)) {
              _item.hardware = null;
            } else {
              _item.hardware = _cursor.getString(_cursorIndexOfHardware);
            }
            final String _tmp_1;
            if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
            }
            // The converter turns the stored share string back into the list, or handles a null
            // string as it sees fit.
            _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
            _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
            _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
            if (_cursor.isNull(_cursorIndexOfManufactureName)) {
              _item.manufactureName = null;
            } else {
              _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
            }
            _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
            _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
            _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
            _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
            _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
            _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
            _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
            _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
            _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
            _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
            _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
            _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
            _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
            if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
              _item.rfConfigs = null;
            } else {
              _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
            _item.isNewFoundLocation = _tmp_2 != 0;
            _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
            _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
            // Attaches the record built above, or null when all position columns were NULL.
            _item.positionRecord = _tmpPositionRecord;
            // The single mapped Nut becomes the LiveData's next value.
            _result = _item;
          } else {
            // No match yields null rather than an exception, so observers must handle a null
            // value.
            _result = null;
          }
          return _result;
        } finally {
          // The statement stays bound to the same id for later re-queries; only the cursor is
          // closed.
          _cursor.close();
        }
      }

      // Releases the bound query when the callable is collected, after which this LiveData can no
      // longer re-query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Blocking lookup of the first Nut whose name equals the argument, or null when none does;
   * unlike the list queries it ignores sync_state, so rows at sync_state 1 can still be found.
   */
  @Override
  public Nut queryByName(final String name) {
    // Equality match on name; with no ORDER BY, which of several same-named rows comes first is up
    // to SQLite.
    final String _sql = "SELECT * FROM nuts WHERE name=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds SQL NULL, which matches no row, so the method then returns null.
    if (name == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, name);
    }
    // The check runs after binding but before the query touches the database.
    __db.assertNotSuspendingTransaction();
    // Executes at once on the calling thread and returns an open cursor that the finally block
    // closes.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      // Named with a _1 suffix only because the method parameter is already called name.
      final int _cursorIndexOfName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      // Stays null if the query finds no row.
      final Nut _result;
      // Only the first row is mapped; the rest of the result is left unread.
      if(_cursor.moveToFirst()) {
        final Nut _item;
        final PositionRecord _tmpPositionRecord;
        // Rebuilds the position record only when any of its six columns is non-NULL.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpPositionRecord = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpPositionRecord.uuid = null;
          } else {
            _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpPositionRecord.articleStatus = null;
          } else {
            _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
        }  else  {
          _tmpPositionRecord = null;
        }
        _item = new Nut();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _item.isMine = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _item.tagId = null;
        } else {
          _item.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
          _item.bleDeviceId = null;
        } else {
          _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
        }
        // Reads the name column through the suffixed index resolved above.
        if (_cursor.isNull(_cursorIndexOfName_1)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName_1);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStrStatus)) {
          _item.strStatus = null;
        } else {
          _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
        }
        if (_cursor.isNull(_cursorIndexOfPicUrl)) {
          _item.picUrl = null;
        } else {
          _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
        }
        _item.productId = _cursor.getInt(_cursorIndexOfProductId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _item.devicePwMsb = null;
        } else {
          _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _item.devicePwLsb = null;
        } else {
          _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _item.firmware = null;
        } else {
          _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _item.hardware = null;
        } else {
          _item.hardware = _cursor.getString(_cursorIndexOfHardware);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
        }
        // sharedUsers is restored from its stored string by the converter.
        _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
        _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
        _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
        _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
        _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
        if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
          _item.rfConfigs = null;
        } else {
          _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
        _item.isNewFoundLocation = _tmp_2 != 0;
        _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        _item.positionRecord = _tmpPositionRecord;
        // The mapped Nut is the method's result.
        _result = _item;
      } else {
        // An empty result gives null instead of throwing.
        _result = null;
      }
      return _result;
    } finally {
      // The cursor is closed on every path, including a missing-column throw.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking counterpart of loadNut: same SQL and mapping, but it runs immediately on the calling
   * thread and returns the Nut or null instead of LiveData.
   */
  @Override
  public Nut queryByDeviceId(final String deviceId) {
    // Matches device_id exactly, the column written from bleDeviceId on insert.
    final String _sql = "SELECT * FROM nuts WHERE device_id=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null device id binds NULL, which matches nothing, so the call returns null.
    if (deviceId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, deviceId);
    }
    // Throws before querying if called from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      // device_id is read back into bleDeviceId, the field it was written from.
      final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final Nut _result;
      // Maps only the first matching row; any other row with the same device id is ignored.
      if(_cursor.moveToFirst()) {
        final Nut _item;
        final PositionRecord _tmpPositionRecord;
        // Same presence test for the embedded record: any one non-NULL position column brings it
        // back.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpPositionRecord = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpPositionRecord.uuid = null;
          } else {
            _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpPositionRecord.articleStatus = null;
          } else {
            _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
        }  else  {
          _tmpPositionRecord = null;
        }
        _item = new Nut();
        // id is read as an int from the primary key column.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _item.isMine = _tmp != 0;
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _item.tagId = null;
        } else {
          _item.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
          _item.bleDeviceId = null;
        } else {
          _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStrStatus)) {
          _item.strStatus = null;
        } else {
          _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
        }
        if (_cursor.isNull(_cursorIndexOfPicUrl)) {
          _item.picUrl = null;
        } else {
          _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
        }
        // productId comes from the device_name column, as in the other readers.
        _item.productId = _cursor.getInt(_cursorIndexOfProductId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _item.devicePwMsb = null;
        } else {
          _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _item.devicePwLsb = null;
        } else {
          _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _item.firmware = null;
        } else {
          _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _item.hardware = null;
        } else {
          _item.hardware = _cursor.getString(_cursorIndexOfHardware);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
        }
        // The share list is rebuilt through the same converter as every other read.
        _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
        _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
        _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
        _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
        // sync_state is copied as it is; this lookup does not filter on it.
        _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
        if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
          _item.rfConfigs = null;
        } else {
          _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
        _item.isNewFoundLocation = _tmp_2 != 0;
        _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        // Attaches the record built at the start, or null for an all-NULL position.
        _item.positionRecord = _tmpPositionRecord;
        _result = _item;
      } else {
        _result = null;
      }
      // Either the mapped Nut or null when no row matched.
      return _result;
    } finally {
      // This statement belongs to this call alone, so it is released right after the cursor
      // closes.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Blocking lookup by the Nut's own uuid column, not the embedded position_uuid; returns the
   * first matching row or null. Example: a row whose uuid is NULL but whose position_uuid holds a
   * value is never found here, because even a null argument matches no NULL column.
   */
  @Override
  public Nut queryByUUID(final String uuid) {
    // Compares against uuid only; position_uuid is never searched by this query.
    final String _sql = "SELECT * FROM nuts WHERE uuid=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null uuid binds NULL, and uuid=NULL is never true in SQL, so the result is then null.
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
    // Guards against running this blocking read inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfIsMine = CursorUtil.getColumnIndexOrThrow(_cursor, "isMine");
      // The uuid column feeds the Nut's own uuid field; the record's uuid comes from position_uuid
      // below.
      final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
      final int _cursorIndexOfTagId = CursorUtil.getColumnIndexOrThrow(_cursor, "tag_id");
      final int _cursorIndexOfBleDeviceId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDescription = CursorUtil.getColumnIndexOrThrow(_cursor, "description");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfCategory = CursorUtil.getColumnIndexOrThrow(_cursor, "category");
      final int _cursorIndexOfStrStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfPicUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "avatar");
      final int _cursorIndexOfProductId = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfMode = CursorUtil.getColumnIndexOrThrow(_cursor, "mode");
      final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "latitude");
      final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "longitude");
      final int _cursorIndexOfDevicePwMsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_msb");
      final int _cursorIndexOfDevicePwLsb = CursorUtil.getColumnIndexOrThrow(_cursor, "device_pw_lsb");
      final int _cursorIndexOfFirmware = CursorUtil.getColumnIndexOrThrow(_cursor, "firmware");
      final int _cursorIndexOfHardware = CursorUtil.getColumnIndexOrThrow(_cursor, "hardware");
      final int _cursorIndexOfSharedUsers = CursorUtil.getColumnIndexOrThrow(_cursor, "article_shares");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfManufactureName = CursorUtil.getColumnIndexOrThrow(_cursor, "manufacture_name");
      final int _cursorIndexOfFindPhone = CursorUtil.getColumnIndexOrThrow(_cursor, "find_phone");
      final int _cursorIndexOfTwoWayAntiLost = CursorUtil.getColumnIndexOrThrow(_cursor, "two_way_anti_Lost");
      final int _cursorIndexOfBleDeviceAlertTime = CursorUtil.getColumnIndexOrThrow(_cursor, "ble_device_alert_time");
      final int _cursorIndexOfDeviceAlertPeriodStart = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_start");
      final int _cursorIndexOfDeviceAlertPeriodEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "device_alert_period_end");
      final int _cursorIndexOfDisconnectRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_remind");
      final int _cursorIndexOfDisconnectRepeatRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_repeat_remind");
      final int _cursorIndexOfReRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "reremind");
      final int _cursorIndexOfRemindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "remind_time");
      final int _cursorIndexOfDisconnectRingtone = CursorUtil.getColumnIndexOrThrow(_cursor, "disconnect_ringtone");
      final int _cursorIndexOfLeftBehind = CursorUtil.getColumnIndexOrThrow(_cursor, "left_behind");
      final int _cursorIndexOfNutStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "nut_status");
      final int _cursorIndexOfSyncServerState = CursorUtil.getColumnIndexOrThrow(_cursor, "sync_state");
      final int _cursorIndexOfRfConfigs = CursorUtil.getColumnIndexOrThrow(_cursor, "rf_config");
      final int _cursorIndexOfIsNewFoundLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "new_found_location");
      final int _cursorIndexOfTempSilentTime = CursorUtil.getColumnIndexOrThrow(_cursor, "temp_silent_time");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery");
      // position_uuid fills the record's uuid, kept apart from the Nut's uuid resolved above.
      final int _cursorIndexOfUuid_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_uuid");
      final int _cursorIndexOfArticleStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "articleStatus");
      final int _cursorIndexOfCreateTime_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "createTime");
      final int _cursorIndexOfLatitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_latitude");
      final int _cursorIndexOfLongitude_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "position_longitude");
      final int _cursorIndexOfHeight = CursorUtil.getColumnIndexOrThrow(_cursor, "height");
      final Nut _result;
      // Only the first matching row is used if more than one row shares the uuid.
      if(_cursor.moveToFirst()) {
        final Nut _item;
        final PositionRecord _tmpPositionRecord;
        // The record is skipped only when every one of its six columns is NULL.
        if (!(_cursor.isNull(_cursorIndexOfUuid_1) && _cursor.isNull(_cursorIndexOfArticleStatus) && _cursor.isNull(_cursorIndexOfCreateTime_1) && _cursor.isNull(_cursorIndexOfLatitude_1) && _cursor.isNull(_cursorIndexOfLongitude_1) && _cursor.isNull(_cursorIndexOfHeight))) {
          _tmpPositionRecord = new PositionRecord();
          if (_cursor.isNull(_cursorIndexOfUuid_1)) {
            _tmpPositionRecord.uuid = null;
          } else {
            _tmpPositionRecord.uuid = _cursor.getString(_cursorIndexOfUuid_1);
          }
          if (_cursor.isNull(_cursorIndexOfArticleStatus)) {
            _tmpPositionRecord.articleStatus = null;
          } else {
            _tmpPositionRecord.articleStatus = _cursor.getString(_cursorIndexOfArticleStatus);
          }
          _tmpPositionRecord.createTime = _cursor.getLong(_cursorIndexOfCreateTime_1);
          _tmpPositionRecord.latitude = _cursor.getDouble(_cursorIndexOfLatitude_1);
          _tmpPositionRecord.longitude = _cursor.getDouble(_cursorIndexOfLongitude_1);
          _tmpPositionRecord.height = _cursor.getInt(_cursorIndexOfHeight);
        }  else  {
          _tmpPositionRecord = null;
        }
        _item = new Nut();
        _item.id = _cursor.getInt(_cursorIndexOfId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMine);
        _item.isMine = _tmp != 0;
        // Reads the same column the query matched on, so for a found row this equals the argument.
        if (_cursor.isNull(_cursorIndexOfUuid)) {
          _item.uuid = null;
        } else {
          _item.uuid = _cursor.getString(_cursorIndexOfUuid);
        }
        if (_cursor.isNull(_cursorIndexOfTagId)) {
          _item.tagId = null;
        } else {
          _item.tagId = _cursor.getString(_cursorIndexOfTagId);
        }
        if (_cursor.isNull(_cursorIndexOfBleDeviceId)) {
          _item.bleDeviceId = null;
        } else {
          _item.bleDeviceId = _cursor.getString(_cursorIndexOfBleDeviceId);
        }
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        if (_cursor.isNull(_cursorIndexOfDescription)) {
          _item.description = null;
        } else {
          _item.description = _cursor.getString(_cursorIndexOfDescription);
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        if (_cursor.isNull(_cursorIndexOfCategory)) {
          _item.category = null;
        } else {
          _item.category = _cursor.getString(_cursorIndexOfCategory);
        }
        if (_cursor.isNull(_cursorIndexOfStrStatus)) {
          _item.strStatus = null;
        } else {
          _item.strStatus = _cursor.getString(_cursorIndexOfStrStatus);
        }
        if (_cursor.isNull(_cursorIndexOfPicUrl)) {
          _item.picUrl = null;
        } else {
          _item.picUrl = _cursor.getString(_cursorIndexOfPicUrl);
        }
        _item.productId = _cursor.getInt(_cursorIndexOfProductId);
        _item.mode = _cursor.getInt(_cursorIndexOfMode);
        _item.latitude = _cursor.getDouble(_cursorIndexOfLatitude);
        _item.longitude = _cursor.getDouble(_cursorIndexOfLongitude);
        if (_cursor.isNull(_cursorIndexOfDevicePwMsb)) {
          _item.devicePwMsb = null;
        } else {
          _item.devicePwMsb = _cursor.getString(_cursorIndexOfDevicePwMsb);
        }
        if (_cursor.isNull(_cursorIndexOfDevicePwLsb)) {
          _item.devicePwLsb = null;
        } else {
          _item.devicePwLsb = _cursor.getString(_cursorIndexOfDevicePwLsb);
        }
        if (_cursor.isNull(_cursorIndexOfFirmware)) {
          _item.firmware = null;
        } else {
          _item.firmware = _cursor.getString(_cursorIndexOfFirmware);
        }
        if (_cursor.isNull(_cursorIndexOfHardware)) {
          _item.hardware = null;
        } else {
          _item.hardware = _cursor.getString(_cursorIndexOfHardware);
        }
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfSharedUsers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfSharedUsers);
        }
        // The share list is restored by the converter, as in the other reads.
        _item.sharedUsers = Converters.nutShareUserListFromString(_tmp_1);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        if (_cursor.isNull(_cursorIndexOfManufactureName)) {
          _item.manufactureName = null;
        } else {
          _item.manufactureName = _cursor.getString(_cursorIndexOfManufactureName);
        }
        _item.findPhone = _cursor.getInt(_cursorIndexOfFindPhone);
        _item.twoWayAntiLost = _cursor.getInt(_cursorIndexOfTwoWayAntiLost);
        _item.bleDeviceAlertTime = _cursor.getInt(_cursorIndexOfBleDeviceAlertTime);
        _item.deviceAlertPeriodStart = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodStart);
        _item.deviceAlertPeriodEnd = _cursor.getInt(_cursorIndexOfDeviceAlertPeriodEnd);
        _item.disconnectRemind = _cursor.getInt(_cursorIndexOfDisconnectRemind);
        _item.disconnectRepeatRemind = _cursor.getInt(_cursorIndexOfDisconnectRepeatRemind);
        _item.reRemind = _cursor.getInt(_cursorIndexOfReRemind);
        _item.remindTime = _cursor.getInt(_cursorIndexOfRemindTime);
        _item.disconnectRingtone = _cursor.getInt(_cursorIndexOfDisconnectRingtone);
        _item.leftBehind = _cursor.getInt(_cursorIndexOfLeftBehind);
        _item.nutStatus = _cursor.getInt(_cursorIndexOfNutStatus);
        _item.syncServerState = _cursor.getInt(_cursorIndexOfSyncServerState);
        if (_cursor.isNull(_cursorIndexOfRfConfigs)) {
          _item.rfConfigs = null;
        } else {
          _item.rfConfigs = _cursor.getString(_cursorIndexOfRfConfigs);
        }
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsNewFoundLocation);
        // Any non-zero stored value makes isNewFoundLocation true.
        _item.isNewFoundLocation = _tmp_2 != 0;
        _item.tempSilentTime = _cursor.getLong(_cursorIndexOfTempSilentTime);
        _item.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
        _item.positionRecord = _tmpPositionRecord;
        // The fully mapped Nut is returned to the caller.
        _result = _item;
      } else {
        // No matching uuid gives null, not an exception.
        _result = null;
      }
      return _result;
    } finally {
      // Cursor and statement are freed on every path, as this read owns both.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list: Converters is only called here through static methods, so the database
   * needs no converter instance supplied for this DAO.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
