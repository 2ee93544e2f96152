/*
 * Keeps member groups (code, name, remark) in table_group. Writes run on the calling thread, each
 * in its own transaction, through an insertion adapter, an id-based deletion adapter and a
 * reusable DELETE. The three loads all go through __queryGroups, which maps every row into a new
 * Group. loadGroupsLD registers with Room's InvalidationTracker, so its LiveData queries again
 * after a committed change to table_group.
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

import com.wellelio.nutapp.db.entity.Group;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements GroupDao over table_group, written by hand in the form Room generates. The three
 * loads run the same query: now, on subscription, or on every change of the table.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class GroupDao_Impl implements GroupDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Group> __insertionAdapterOfGroup;

  // Matches groups by id alone; the other fields of the Group passed in play no part in the
  // delete.
  private final EntityDeletionOrUpdateAdapter<Group> __deletionAdapterOfGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public GroupDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfGroup = new EntityInsertionAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so a Group with id 0 is inserted with a NULL id,
        // while any other id is written as given and replaces a row it conflicts with.
        return "INSERT OR REPLACE INTO `table_group` (`id`,`group_code`,`name`,`remark`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.getId());
        if (value.groupCode == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.groupCode);
        }
        if (value.name == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.name);
        }
        if (value.remark == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.remark);
        }
      }
    };
    this.__deletionAdapterOfGroup = new EntityDeletionOrUpdateAdapter<Group>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `table_group` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Group value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM table_group";
        return _query;
      }
    };
  }

  @Override
  public void insertAll(final List<Group> groups) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfGroup.insert(groups);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final Group group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes the row whose id equals group.getId(); if no row matches, the table is left
      // unchanged and no error is raised.
      __deletionAdapterOfGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    // Acquired before the transaction and released in finally after it ends, so the shared
    // statement is returned even if the delete fails.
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
  public List<Group> loadGroups() {
    // Runs synchronously on the calling thread, and the assert forbids calling it inside a
    // suspending transaction. The query is released whether or not the mapping throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_group", 0);
    __db.assertNotSuspendingTransaction();
    try {
      return __queryGroups(_statement);
    } finally {
      _statement.release();
    }
  }

  @Override
  public Maybe<List<Group>> loadGroupsRX() {
    // Released only when the Callable is finalized, so the statement stays valid for every
    // subscription, each of which runs the query again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_group", 0);
    return Maybe.fromCallable(new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        return __queryGroups(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<List<Group>> loadGroupsLD() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM table_group", 0);
    // Watches table_group. The false argument means the query is not wrapped in a transaction. The
    // statement lives as long as the Callable, because every invalidation runs it again.
    return __db.getInvalidationTracker().createLiveData(new String[]{"table_group"}, false, new Callable<List<Group>>() {
      @Override
      public List<Group> call() throws Exception {
        return __queryGroups(_statement);
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  private List<Group> __queryGroups(RoomSQLiteQuery _statement) {
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are resolved once before the loop rather than per row; a missing column
      // throws before any Group is built.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfGroupCode = CursorUtil.getColumnIndexOrThrow(_cursor, "group_code");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<Group> _result = new ArrayList<Group>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Group _item = new Group();
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.groupCode = _cursor.isNull(_cursorIndexOfGroupCode) ? null : _cursor.getString(_cursorIndexOfGroupCode);
        _item.name = _cursor.isNull(_cursorIndexOfName) ? null : _cursor.getString(_cursorIndexOfName);
        _item.remark = _cursor.isNull(_cursorIndexOfRemark) ? null : _cursor.getString(_cursorIndexOfRemark);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
