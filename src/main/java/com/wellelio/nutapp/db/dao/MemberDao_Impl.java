/*
 * Persists group members in table_member and flattens each member's optional device status into
 * nine device_* columns on write, rebuilding it on read. Writes run synchronously in their own
 * transactions through a shared insertion adapter, an id-based deletion adapter and a reusable
 * DELETE statement. Every read goes through __queryMembers, which resolves all twenty column
 * indexes once and maps each row. The single-row lookups take its first element, or null when it
 * is empty. loadMembersLD and loadMember are backed by Room's InvalidationTracker on table_member,
 * so they query again after any committed change to that table.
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
import androidx.sqlite.db.SupportSQLiteProgram;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements MemberDao over table_member, written by hand in the form Room generates. The member's
 * device status is flattened into the device_* columns; its device location is not stored (Member
 * falls back to the copy PrefUtils keeps).
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class MemberDao_Impl implements MemberDao {
  private final RoomDatabase __db;

  // Compiles the twenty-column INSERT once and reuses it for single and batch inserts.
  private final EntityInsertionAdapter<Member> __insertionAdapterOfMember;

  // Deletes by id alone; the other fields of the Member play no part.
  private final EntityDeletionOrUpdateAdapter<Member> __deletionAdapterOfMember;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public MemberDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMember = new EntityInsertionAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        // Twenty columns take twenty placeholders. nullif turns an id of 0 into NULL, so a Member
        // with id 0 is inserted with a NULL id, while any other id replaces the row it conflicts
        // with.
        return "INSERT OR REPLACE INTO `table_member` (`id`,`create_time`,`update_time`,`code`,`group_code`,`user_code`,`type`,`name`,`user_nick_name`,`remark`,`user_avatar`,`device_bind_time`,`device_code`,`device_name`,`device_remark`,`device_os_type`,`device_os_version`,`device_battery_level`,`device_location_enable`,`device_user_code`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        // Indexes follow the column list in createQuery. A new column must be added there, here
        // and in __queryMembers together, or values shift into the wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.createTime);
        stmt.bindLong(3, value.updateTime);
        __bindString(stmt, 4, value.memberCode);
        __bindString(stmt, 5, value.groupCode);
        __bindString(stmt, 6, value.userCode);
        __bindString(stmt, 7, value.type);
        __bindString(stmt, 8, value.name);
        __bindString(stmt, 9, value.userNickName);
        __bindString(stmt, 10, value.remark);
        __bindString(stmt, 11, value.userAvatar);
        // With no device status all nine device columns are NULL, which reads back as null.
        final MemberDevice _tmpDeviceStatus = value.deviceStatus;
        if (_tmpDeviceStatus != null) {
          // bindTime, batteryLevel and locationEnable are bound with bindLong, so they are never
          // NULL when a status exists. That guarantees a stored device status is rebuilt on read
          // even if all its strings are null.
          stmt.bindLong(12, _tmpDeviceStatus.bindTime);
          __bindString(stmt, 13, _tmpDeviceStatus.deviceCode);
          __bindString(stmt, 14, _tmpDeviceStatus.name);
          __bindString(stmt, 15, _tmpDeviceStatus.remark);
          __bindString(stmt, 16, _tmpDeviceStatus.osType);
          __bindString(stmt, 17, _tmpDeviceStatus.osVersion);
          stmt.bindLong(18, _tmpDeviceStatus.batteryLevel);
          stmt.bindLong(19, _tmpDeviceStatus.locationEnable);
          __bindString(stmt, 20, _tmpDeviceStatus.userCode);
        } else {
          // Indexes 12 to 20 inclusive are the nine device columns, matching the nine written in
          // the branch above.
          for (int _i = 12; _i <= 20; _i++) {
            stmt.bindNull(_i);
          }
        }
      }
    };
    this.__deletionAdapterOfMember = new EntityDeletionOrUpdateAdapter<Member>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_member` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Member value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_member";
        return _query;
      }
    };
  }

  // Both SupportSQLiteStatement and RoomSQLiteQuery are SupportSQLiteProgram, so this one null
  // check serves inserts and lookup queries alike.
  private static void __bindString(SupportSQLiteProgram program, int index, String value) {
    if (value == null) {
      program.bindNull(index);
    } else {
      program.bindString(index, value);
    }
  }

  @Override
  public int getRowCount() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT COUNT(*) FROM table_member", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // COUNT(*) always yields one row, so the 0 fallback is only reached if the cursor comes back
      // empty.
      return _cursor.moveToFirst() ? _cursor.getInt(0) : 0;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void insertMember(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // OR REPLACE makes this both insert and overwrite; a member with a non-zero id that is
      // already stored replaces that row.
      __insertionAdapterOfMember.insert(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(final List<Member> members) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfMember.insert(members);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Member member) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfMember.handle(member);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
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
  public List<Member> loadMembers() {
    // Synchronous full read; the pooled query is released even if mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_member", 0);
    __db.assertNotSuspendingTransaction();
    try {
      return __queryMembers(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public LiveData<List<Member>> loadMembersLD() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_member", 0);
    // Re-runs the full query after each committed change to table_member while the LiveData has
    // active observers. The statement is released only when the Callable is finalized.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member"}, false, new Callable<List<Member>>() {
      @Override
      public List<Member> call() throws Exception {
        return __queryMembers(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The argument is matched against the member code, which is what MemberViewModel passes.
   */
  @Override
  public LiveData<Member> loadMember(final String memberType) {
    // The code is bound once at call time, so every re-run after an invalidation looks up the same
    // code. A null argument binds NULL, which code=? never matches, so the LiveData then holds
    // null.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_member WHERE code=? LIMIT 1", 1);
    __bindString(_statement, 1, memberType);
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_member"}, false, new Callable<Member>() {
      @Override
      public Member call() throws Exception {
        final List<Member> _list = __queryMembers(_statement);
        // When no row matches, null is the value handed to observers.
        return _list.isEmpty() ? null : _list.get(0);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Member retrieveWithType(final String memberType) {
    // LIMIT 1 without ORDER BY, so if several members share a type, which one comes back is up to
    // SQLite.
    return __retrieveOne("SELECT * FROM table_member WHERE type=? LIMIT 1", memberType);
  }

  @Override
  public Member retrieveWithCode(final String memberCode) {
    return __retrieveOne("SELECT * FROM table_member WHERE code=? LIMIT 1", memberCode);
  }

  // Returns null when no row matches.
  private Member __retrieveOne(String _sql, String _arg) {
    // The SQL passed in must hold exactly one placeholder, since the query is acquired with one
    // argument and binds only index 1.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    __bindString(_statement, 1, _arg);
    __db.assertNotSuspendingTransaction();
    try {
      final List<Member> _list = __queryMembers(_statement);
      return _list.isEmpty() ? null : _list.get(0);
    } finally {
      // Released in finally so the pooled query goes back even when mapping throws.
      _statement.release();
    }
  }

  private List<Member> __queryMembers(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // All twenty indexes are resolved by name once per query; a missing column throws before any
      // row is read.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final int _cursorIndexOfUpdateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "update_time");
      final int _cursorIndexOfMemberCode = CursorUtil.getColumnIndexOrThrow(_cursor, "code");
      final int _cursorIndexOfGroupCode = CursorUtil.getColumnIndexOrThrow(_cursor, "group_code");
      final int _cursorIndexOfUserCode = CursorUtil.getColumnIndexOrThrow(_cursor, "user_code");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfUserNickName = CursorUtil.getColumnIndexOrThrow(_cursor, "user_nick_name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfUserAvatar = CursorUtil.getColumnIndexOrThrow(_cursor, "user_avatar");
      final int _cursorIndexOfBindTime = CursorUtil.getColumnIndexOrThrow(_cursor, "device_bind_time");
      final int _cursorIndexOfDeviceCode = CursorUtil.getColumnIndexOrThrow(_cursor, "device_code");
      final int _cursorIndexOfName_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "device_name");
      final int _cursorIndexOfRemark_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "device_remark");
      final int _cursorIndexOfOsType = CursorUtil.getColumnIndexOrThrow(_cursor, "device_os_type");
      final int _cursorIndexOfOsVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "device_os_version");
      final int _cursorIndexOfBatteryLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "device_battery_level");
      final int _cursorIndexOfLocationEnable = CursorUtil.getColumnIndexOrThrow(_cursor, "device_location_enable");
      final int _cursorIndexOfUserCode_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "device_user_code");
      // Gathers the nine device column indexes only so the loop below can test them together;
      // their order in the array does not matter.
      final int[] _deviceColumns = {_cursorIndexOfBindTime, _cursorIndexOfDeviceCode, _cursorIndexOfName_1, _cursorIndexOfRemark_1, _cursorIndexOfOsType, _cursorIndexOfOsVersion, _cursorIndexOfBatteryLevel, _cursorIndexOfLocationEnable, _cursorIndexOfUserCode_1};
      final List<Member> _result = new ArrayList<Member>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Member _item = new Member();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _item.updateTime = _cursor.getLong(_cursorIndexOfUpdateTime);
        _item.memberCode = __getString(_cursor, _cursorIndexOfMemberCode);
        _item.groupCode = __getString(_cursor, _cursorIndexOfGroupCode);
        _item.userCode = __getString(_cursor, _cursorIndexOfUserCode);
        _item.type = __getString(_cursor, _cursorIndexOfType);
        _item.name = __getString(_cursor, _cursorIndexOfName);
        _item.userNickName = __getString(_cursor, _cursorIndexOfUserNickName);
        _item.remark = __getString(_cursor, _cursorIndexOfRemark);
        _item.userAvatar = __getString(_cursor, _cursorIndexOfUserAvatar);
        // A device status is built when any of its nine columns is non-NULL.
        boolean _hasDevice = false;
        for (int _index : _deviceColumns) {
          // The OR accumulates across all nine columns. A row with only device_code set gives
          // true; a row with all nine NULL leaves deviceStatus unassigned, keeping whatever a new
          // Member starts with.
          _hasDevice |= !_cursor.isNull(_index);
        }
        if (_hasDevice) {
          final MemberDevice _tmpDeviceStatus = new MemberDevice();
          _tmpDeviceStatus.bindTime = _cursor.getLong(_cursorIndexOfBindTime);
          _tmpDeviceStatus.deviceCode = __getString(_cursor, _cursorIndexOfDeviceCode);
          _tmpDeviceStatus.name = __getString(_cursor, _cursorIndexOfName_1);
          _tmpDeviceStatus.remark = __getString(_cursor, _cursorIndexOfRemark_1);
          _tmpDeviceStatus.osType = __getString(_cursor, _cursorIndexOfOsType);
          _tmpDeviceStatus.osVersion = __getString(_cursor, _cursorIndexOfOsVersion);
          // Read with getInt though written with bindLong; values outside the int range would not
          // survive the round trip.
          _tmpDeviceStatus.batteryLevel = _cursor.getInt(_cursorIndexOfBatteryLevel);
          _tmpDeviceStatus.locationEnable = _cursor.getInt(_cursorIndexOfLocationEnable);
          _tmpDeviceStatus.userCode = __getString(_cursor, _cursorIndexOfUserCode_1);
          _item.deviceStatus = _tmpDeviceStatus;
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  // Maps SQL NULL to Java null instead of leaving it to getString.
  private static String __getString(Cursor cursor, int index) {
    return cursor.isNull(index) ? null : cursor.getString(index);
  }

  // Empty because none of these columns needs a type converter.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
