/*
 * Stores and reads Wi-Fi smart regions in the smart_region_wifi table through Room. insertAll
 * writes a list through the shared insertion adapter in one transaction, and loadSmartRegion maps
 * every row in place. retrievePercent hands its grouping SQL to
 * SmartRegionGPSDao_Impl.queryPercent, which reads the field, count and percent columns.
 */
package com.wellelio.nutapp.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements SmartRegionWiFiDao over the smart_region_wifi table, written by hand in the form Room
 * generates. retrievePercent groups the entries by SSID.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SmartRegionWiFiDao_Impl implements SmartRegionWiFiDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<SmartRegionWiFi> __insertionAdapterOfSmartRegionWiFi;

  public SmartRegionWiFiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSmartRegionWiFi = new EntityInsertionAdapter<SmartRegionWiFi>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) writes an id of 0 as NULL, so an unsaved entry is not stored under key 0.
        // OR REPLACE overwrites a row that collides on a unique key.
        return "INSERT OR REPLACE INTO `smart_region_wifi` (`id`,`type`,`desc`,`ssid`,`create_time`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SmartRegionWiFi value) {
        // The five placeholders follow the column order of createQuery; desc and ssid are bound as
        // NULL when they are null.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.type);
        if (value.desc == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.desc);
        }
        if (value.ssid == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.ssid);
        }
        stmt.bindLong(5, value.createTime);
      }
    };
  }

  @Override
  public void insertAll(final List<SmartRegionWiFi> list) {
    // If any insert throws, the transaction is never marked successful and endTransaction rolls
    // the whole list back.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfSmartRegionWiFi.insert(list);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SmartRegionWiFi> loadSmartRegion() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM smart_region_wifi", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfDesc = CursorUtil.getColumnIndexOrThrow(_cursor, "desc");
      final int _cursorIndexOfSsid = CursorUtil.getColumnIndexOrThrow(_cursor, "ssid");
      final int _cursorIndexOfCreateTime = CursorUtil.getColumnIndexOrThrow(_cursor, "create_time");
      final List<SmartRegionWiFi> _result = new ArrayList<SmartRegionWiFi>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SmartRegionWiFi _item = new SmartRegionWiFi();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.type = _cursor.getInt(_cursorIndexOfType);
        _item.desc = _cursor.isNull(_cursorIndexOfDesc) ? null : _cursor.getString(_cursorIndexOfDesc);
        _item.ssid = _cursor.isNull(_cursorIndexOfSsid) ? null : _cursor.getString(_cursorIndexOfSsid);
        _item.createTime = _cursor.getLong(_cursorIndexOfCreateTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to Room's query pool, on success and
      // on failure alike.
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * One row per SSID: how many entries have it and their whole-number share of all entries, the
   * most frequent first.
   */
  @Override
  public List<PercentResult> retrievePercent() {
    // Integer division rounds each share down: with 4 entries of which 1 has a given SSID, 1 * 100
    // / 4 gives 25, and with 3 entries, 1 * 100 / 3 gives 33. Entries with a null SSID form one
    // group.
    return SmartRegionGPSDao_Impl.queryPercent(__db, "SELECT ssid AS field, COUNT(*) AS count, COUNT(*) * 100 / (SELECT COUNT(*) FROM smart_region_wifi) AS percent FROM smart_region_wifi GROUP BY ssid ORDER BY count DESC");
  }

  public static List<Class<?>> getRequiredConverters() {
    // All columns are primitives or Strings, so no type converter is needed.
    return Collections.emptyList();
  }
}
