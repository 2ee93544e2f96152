/*
 * Maps SilentScene objects to rows of the SilentScenes table and back, implementing SilentSceneDao
 * on top of Room. The constructor prepares three reusable statements over the shared RoomDatabase:
 * an insert-or-replace adapter, a delete-by-id adapter and a delete-everything statement, and each
 * write method runs one of them inside its own transaction. The four read methods run the same
 * SELECT and turn each cursor row into a SilentScene the same way. That mapping flattens the
 * optional SilentGPSRegion into five columns and passes the Wi-Fi region and period lists through
 * Converters as strings. Reads come back as a plain list, a LiveData that reruns on table changes,
 * an RxJava Maybe, or a single scene found by uuid.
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
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class SilentSceneDao_Impl implements SilentSceneDao {
    /**
     * Database that all statements and queries here run against; its invalidation tracker drives
     * the LiveData reader.
     */
    private final RoomDatabase db;

    /**
     * Prepared once and reused for every insert call; its SQL and bind logic are defined in the
     * constructor.
     */
    private final EntityInsertionAdapter<SilentScene> insertionAdapter;

    /**
     * Deletes by primary key only; the other fields of the passed scene are ignored.
     */
    private final EntityDeletionOrUpdateAdapter<SilentScene> deletionAdapter;

    /**
     * Clears the whole table; it is acquired and released around each deleteAll call so the
     * compiled statement can be reused.
     */
    private final SharedSQLiteStatement deleteAllStatement;

    /**
     * Only builds the statement holders below; the write methods later execute them.
     */
    public SilentSceneDao_Impl(RoomDatabase db) {
        this.db = db;
        // createQuery supplies the SQL, and bind fills its ten placeholders from one SilentScene
        // in the same column order.
        this.insertionAdapter = new EntityInsertionAdapter<SilentScene>(db) {
            @Override
            public String createQuery() {
                // INSERT OR REPLACE makes a scene whose key collides with an existing row
                // overwrite that row instead of failing. nullif(?, 0) turns an id of 0 into NULL,
                // which lets SQLite assign a fresh key when id is the table's integer primary key.
                // For example, a scene with id 0 gets a new key, while one with id 7 replaces an
                // existing row 7. The bind indexes below must stay in this column order.
                return "INSERT OR REPLACE INTO `SilentScenes` (`id`,`uuid`,`silent_open`,`silent_wifi_regions`,`silent_periods`,`silent_gps_region_name`,`silent_gps_region_address`,`silent_gps_region_latitude`,`silent_gps_region_longitude`,`silent_gps_region_radius`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SilentScene value) {
                // Bound as a long; an id of 0 reaches the nullif above and becomes NULL.
                stmt.bindLong(1, value.getId());
                // A null uuid is written as SQL NULL, and such a row can never be found by
                // queryByUUID, because uuid=? never matches NULL.
                if (value.uuid == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.uuid);
                }

                stmt.bindLong(3, value.silentOpen);

                // The Wi-Fi region list is stored as one text value produced by Converters; a null
                // result is written as SQL NULL rather than as a string.
                String _tmp = Converters.fromSilentWiFiRegionList(value.silentWiFiRegions);
                if (_tmp == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, _tmp);
                }

                // Periods follow the same string-or-NULL rule in column 5.
                String _tmp_1 = Converters.fromSilentPeriodList(value.silentPeriods);
                if (_tmp_1 == null) {
                    stmt.bindNull(5);
                } else {
                    stmt.bindString(5, _tmp_1);
                }

                // The embedded GPS region fills columns 6 to 10. Its numeric fields are
                // primitives, so a present region always writes non-NULL latitude, longitude and
                // radius, even when they are 0. For example, a region with a null name and address
                // and all numbers 0 stores NULL, NULL, 0.0, 0.0, 0, and is read back as a region
                // object, not as null.
                if (value.silentGPSRegion != null) {
                    String _tmpName = value.silentGPSRegion.name;
                    if (_tmpName == null) {
                        stmt.bindNull(6);
                    } else {
                        stmt.bindString(6, _tmpName);
                    }

                    String _tmpAddress = value.silentGPSRegion.address;
                    if (_tmpAddress == null) {
                        stmt.bindNull(7);
                    } else {
                        stmt.bindString(7, _tmpAddress);
                    }

                    stmt.bindDouble(8, value.silentGPSRegion.latitude);

                    stmt.bindDouble(9, value.silentGPSRegion.longitude);

                    stmt.bindLong(10, value.silentGPSRegion.radius);
                } else {
                    // With no region, all five columns are NULL, which is exactly the state the
                    // read methods map back to a null silentGPSRegion.
                    stmt.bindNull(6);
                    stmt.bindNull(7);
                    stmt.bindNull(8);
                    stmt.bindNull(9);
                    stmt.bindNull(10);
                }
            }
        };
        this.deletionAdapter = new EntityDeletionOrUpdateAdapter<SilentScene>(db) {
            @Override
            public String createQuery() {
                // Only the id is matched; a scene whose id is not in the table deletes nothing and
                // raises no error.
                return "DELETE FROM `SilentScenes` WHERE `id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SilentScene value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.deleteAllStatement = new SharedSQLiteStatement(db) {
            @Override
            public String createQuery() {
                // The lower-case table name refers to the same table as `SilentScenes` above,
                // since SQLite matches table names without regard to case.
                return "DELETE FROM silentscenes";
            }
        };
    }

    @Override
    public void insert(final SilentScene silentScene) {
        // Room's guard against running this blocking call inside a suspending transaction.
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
        // write back.
        try {
            // The generated key is not written back into the passed scene, so a caller holding a
            // scene with id 0 still sees 0 afterwards.
            insertionAdapter.insert(silentScene);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void delete(final SilentScene silentScene) {
        db.assertNotSuspendingTransaction();
        db.beginTransaction();
        try {
            // handle returns the number of rows removed, which is discarded here.
            deletionAdapter.handle(silentScene);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public void deleteAll() {
        db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released in finally after it
        // ends, so it goes back to the pool even when the delete fails.
        final SupportSQLiteStatement stmt = deleteAllStatement.acquire();
        db.beginTransaction();
        try {
            // Removes every row; an empty table is not an error.
            stmt.executeUpdateDelete();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            deleteAllStatement.release(stmt);
        }
    }

    @Override
    public List<SilentScene> loadSilentScenes() {
        final String _sql = "SELECT * FROM silentscenes";
        // The 0 says the query has no placeholders; the pooled statement is released in the
        // finally block below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column positions are looked up once per query rather than per row, and
            // getColumnIndexOrThrow fails at once if a column has been renamed or dropped.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfIsSilentOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
            final int _cursorIndexOfSilentWiFiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
            final int _cursorIndexOfSilentPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
            final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
            // Sized from the row count so the list does not have to grow while it is filled.
            final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
            while(_cursor.moveToNext()) {
                final SilentScene _item;
                final SilentGPSRegion _tmpSilentGPSRegion;
                // A region counts as absent only when all five of its columns are NULL, the state
                // insert writes for a null region. If any one of them holds a value, a region
                // object is built and the numeric columns are read without their own NULL checks.
                if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius)) {
                    _tmpSilentGPSRegion = null;
                } else {
                    _tmpSilentGPSRegion = new SilentGPSRegion();
                    String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    _tmpSilentGPSRegion.name = _tmpName;
                    String _tmpAddress;
                    if (_cursor.isNull(_cursorIndexOfAddress)) {
                        _tmpAddress = null;
                    } else {
                        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                    }
                    _tmpSilentGPSRegion.address = _tmpAddress;
                    final double _tmpLatitude;
                    _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                    _tmpSilentGPSRegion.latitude = _tmpLatitude;
                    final double _tmpLongitude;
                    _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                    _tmpSilentGPSRegion.longitude = _tmpLongitude;
                    final int _tmpRadius;
                    _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
                    _tmpSilentGPSRegion.radius = _tmpRadius;
                }
                _item = new SilentScene();
                final int _tmpId;
                // The id is read back with getInt, while insert bound it with bindLong.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _item.setId(_tmpId);
                String _tmpUuid;
                if (_cursor.isNull(_cursorIndexOfUuid)) {
                    _tmpUuid = null;
                } else {
                    _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                }
                _item.uuid = _tmpUuid;
                final int _tmpIsSilentOpen;
                // silent_open is read with getInt into the int field that insert stored through
                // bindLong.
                _tmpIsSilentOpen = _cursor.getInt(_cursorIndexOfIsSilentOpen);
                _item.silentOpen = _tmpIsSilentOpen;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfSilentWiFiRegions)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfSilentWiFiRegions);
                }
                // Passes the raw text, or null when the column is NULL, to Converters, which
                // decides the resulting list.
                _item.silentWiFiRegions = Converters.silentWiFiRegionListFromString(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSilentPeriods)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfSilentPeriods);
                }
                _item.silentPeriods = Converters.silentPeriodListFromString(_tmp_1);
                _item.silentGPSRegion = _tmpSilentGPSRegion;
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor and the pooled statement are both freed even when mapping throws.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<SilentScene>> loadSilentScenesLD() {
        final String _sql = "SELECT * FROM silentscenes";
        // Acquired once here rather than per run, because the callable below reruns the same query
        // on each invalidation; its release is tied to the callable's finalize.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // The table name given here is what the tracker watches, and false means the query is not
        // wrapped in a transaction.
        return db.getInvalidationTracker().createLiveData(new String[]{"silentscenes"}, false, new Callable<List<SilentScene>>() {
            @Override
            public List<SilentScene> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    // The row mapping here repeats loadSilentScenes exactly; a change to the
                    // columns or to SilentScene has to be made in all four readers.
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfIsSilentOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
                    final int _cursorIndexOfSilentWiFiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
                    final int _cursorIndexOfSilentPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
                    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
                    final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
                    final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final SilentScene _item;
                        final SilentGPSRegion _tmpSilentGPSRegion;
                        if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius)) {
                            _tmpSilentGPSRegion = null;
                        } else {
                            _tmpSilentGPSRegion = new SilentGPSRegion();
                            String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            _tmpSilentGPSRegion.name = _tmpName;
                            String _tmpAddress;
                            if (_cursor.isNull(_cursorIndexOfAddress)) {
                                _tmpAddress = null;
                            } else {
                                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                            }
                            _tmpSilentGPSRegion.address = _tmpAddress;
                            final double _tmpLatitude;
                            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                            _tmpSilentGPSRegion.latitude = _tmpLatitude;
                            final double _tmpLongitude;
                            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                            _tmpSilentGPSRegion.longitude = _tmpLongitude;
                            final int _tmpRadius;
                            _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
                            _tmpSilentGPSRegion.radius = _tmpRadius;
                        }
                        _item = new SilentScene();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        String _tmpUuid;
                        if (_cursor.isNull(_cursorIndexOfUuid)) {
                            _tmpUuid = null;
                        } else {
                            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                        }
                        _item.uuid = _tmpUuid;
                        final int _tmpIsSilentOpen;
                        _tmpIsSilentOpen = _cursor.getInt(_cursorIndexOfIsSilentOpen);
                        _item.silentOpen = _tmpIsSilentOpen;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfSilentWiFiRegions)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfSilentWiFiRegions);
                        }
                        _item.silentWiFiRegions = Converters.silentWiFiRegionListFromString(_tmp);
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfSilentPeriods)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfSilentPeriods);
                        }
                        _item.silentPeriods = Converters.silentPeriodListFromString(_tmp_1);
                        _item.silentGPSRegion = _tmpSilentGPSRegion;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run, because the statement stays in use for
                    // the next invalidation.
                    _cursor.close();
                }
            }

            @Override
            protected void finalize() {
                // Returns the shared statement to Room's pool once the callable is
                // garbage-collected.
                _statement.release();
            }
        });
    }

    @Override
    public Maybe<List<SilentScene>> loadSilentScenesRX() {
        final String _sql = "SELECT * FROM silentscenes";
        // One statement is reused across every subscription and released only in finalize below.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        return Maybe.fromCallable(new Callable<List<SilentScene>>() {
            @Override
            public List<SilentScene> call() throws Exception {
                final Cursor _cursor = DBUtil.query(db, _statement, false, null);
                try {
                    final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
                    final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
                    final int _cursorIndexOfIsSilentOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
                    final int _cursorIndexOfSilentWiFiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
                    final int _cursorIndexOfSilentPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
                    final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
                    final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
                    final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
                    final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
                    final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
                    final List<SilentScene> _result = new ArrayList<SilentScene>(_cursor.getCount());
                    while(_cursor.moveToNext()) {
                        final SilentScene _item;
                        final SilentGPSRegion _tmpSilentGPSRegion;
                        if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius)) {
                            _tmpSilentGPSRegion = null;
                        } else {
                            _tmpSilentGPSRegion = new SilentGPSRegion();
                            String _tmpName;
                            if (_cursor.isNull(_cursorIndexOfName)) {
                                _tmpName = null;
                            } else {
                                _tmpName = _cursor.getString(_cursorIndexOfName);
                            }
                            _tmpSilentGPSRegion.name = _tmpName;
                            String _tmpAddress;
                            if (_cursor.isNull(_cursorIndexOfAddress)) {
                                _tmpAddress = null;
                            } else {
                                _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                            }
                            _tmpSilentGPSRegion.address = _tmpAddress;
                            final double _tmpLatitude;
                            _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                            _tmpSilentGPSRegion.latitude = _tmpLatitude;
                            final double _tmpLongitude;
                            _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                            _tmpSilentGPSRegion.longitude = _tmpLongitude;
                            final int _tmpRadius;
                            _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
                            _tmpSilentGPSRegion.radius = _tmpRadius;
                        }
                        _item = new SilentScene();
                        final int _tmpId;
                        _tmpId = _cursor.getInt(_cursorIndexOfId);
                        _item.setId(_tmpId);
                        String _tmpUuid;
                        if (_cursor.isNull(_cursorIndexOfUuid)) {
                            _tmpUuid = null;
                        } else {
                            _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                        }
                        _item.uuid = _tmpUuid;
                        final int _tmpIsSilentOpen;
                        _tmpIsSilentOpen = _cursor.getInt(_cursorIndexOfIsSilentOpen);
                        _item.silentOpen = _tmpIsSilentOpen;
                        final String _tmp;
                        if (_cursor.isNull(_cursorIndexOfSilentWiFiRegions)) {
                            _tmp = null;
                        } else {
                            _tmp = _cursor.getString(_cursorIndexOfSilentWiFiRegions);
                        }
                        _item.silentWiFiRegions = Converters.silentWiFiRegionListFromString(_tmp);
                        final String _tmp_1;
                        if (_cursor.isNull(_cursorIndexOfSilentPeriods)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = _cursor.getString(_cursorIndexOfSilentPeriods);
                        }
                        _item.silentPeriods = Converters.silentPeriodListFromString(_tmp_1);
                        _item.silentGPSRegion = _tmpSilentGPSRegion;
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed here, because later subscriptions reuse the
                    // statement.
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
    public SilentScene queryByUUID(final String uuid) {
        final String _sql = "SELECT * FROM silentscenes WHERE uuid=?";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        // A null uuid is bound as NULL, and uuid=NULL is never true in SQL, so a null argument
        // always yields null.
        if (uuid == null) {
            _statement.bindNull(_argIndex);
        } else {
            _statement.bindString(_argIndex, uuid);
        }
        db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(db, _statement, false, null);
        try {
            // Column indices are resolved before moveToFirst, so a missing column throws even when
            // no row matches.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfUuid = CursorUtil.getColumnIndexOrThrow(_cursor, "uuid");
            final int _cursorIndexOfIsSilentOpen = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_open");
            final int _cursorIndexOfSilentWiFiRegions = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_wifi_regions");
            final int _cursorIndexOfSilentPeriods = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_periods");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_name");
            final int _cursorIndexOfAddress = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_address");
            final int _cursorIndexOfLatitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_latitude");
            final int _cursorIndexOfLongitude = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_longitude");
            final int _cursorIndexOfRadius = CursorUtil.getColumnIndexOrThrow(_cursor, "silent_gps_region_radius");
            final SilentScene _result;
            // Only the first matching row is mapped; if several rows share the uuid, the query has
            // no ORDER BY to decide which one comes first.
            if(_cursor.moveToFirst()) {
                final SilentGPSRegion _tmpSilentGPSRegion;
                if (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfAddress) && _cursor.isNull(_cursorIndexOfLatitude) && _cursor.isNull(_cursorIndexOfLongitude) && _cursor.isNull(_cursorIndexOfRadius)) {
                    _tmpSilentGPSRegion = null;
                } else {
                    _tmpSilentGPSRegion = new SilentGPSRegion();
                    String _tmpName;
                    if (_cursor.isNull(_cursorIndexOfName)) {
                        _tmpName = null;
                    } else {
                        _tmpName = _cursor.getString(_cursorIndexOfName);
                    }
                    _tmpSilentGPSRegion.name = _tmpName;
                    String _tmpAddress;
                    if (_cursor.isNull(_cursorIndexOfAddress)) {
                        _tmpAddress = null;
                    } else {
                        _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
                    }
                    _tmpSilentGPSRegion.address = _tmpAddress;
                    final double _tmpLatitude;
                    _tmpLatitude = _cursor.getDouble(_cursorIndexOfLatitude);
                    _tmpSilentGPSRegion.latitude = _tmpLatitude;
                    final double _tmpLongitude;
                    _tmpLongitude = _cursor.getDouble(_cursorIndexOfLongitude);
                    _tmpSilentGPSRegion.longitude = _tmpLongitude;
                    final int _tmpRadius;
                    _tmpRadius = _cursor.getInt(_cursorIndexOfRadius);
                    _tmpSilentGPSRegion.radius = _tmpRadius;
                }
                _result = new SilentScene();
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                _result.setId(_tmpId);
                String _tmpUuid;
                if (_cursor.isNull(_cursorIndexOfUuid)) {
                    _tmpUuid = null;
                } else {
                    _tmpUuid = _cursor.getString(_cursorIndexOfUuid);
                }
                _result.uuid = _tmpUuid;
                final int _tmpIsSilentOpen;
                _tmpIsSilentOpen = _cursor.getInt(_cursorIndexOfIsSilentOpen);
                _result.silentOpen = _tmpIsSilentOpen;
                final String _tmp;
                if (_cursor.isNull(_cursorIndexOfSilentWiFiRegions)) {
                    _tmp = null;
                } else {
                    _tmp = _cursor.getString(_cursorIndexOfSilentWiFiRegions);
                }
                _result.silentWiFiRegions = Converters.silentWiFiRegionListFromString(_tmp);
                final String _tmp_1;
                if (_cursor.isNull(_cursorIndexOfSilentPeriods)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = _cursor.getString(_cursorIndexOfSilentPeriods);
                }
                _result.silentPeriods = Converters.silentPeriodListFromString(_tmp_1);
                _result.silentGPSRegion = _tmpSilentGPSRegion;
            } else {
                // No match gives null rather than an exception, so callers must check the result.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            // Unlike the LiveData and Rx readers, this statement serves one call and is released
            // right away.
            _statement.release();
        }
    }

    /**
     * Reports no converter classes that the database must supply to this DAO; the Converters
     * methods used above are called statically.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }
}
