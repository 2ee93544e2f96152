/*
 * Serves the user and product tables of one SQLite database through a ContentProvider. A
 * UriMatcher turns each table URI into a code, and query, getType, insert, bulkInsert, delete and
 * update switch on that code to pick the table. The nested open helper builds the full schema on a
 * fresh install and moves older databases forward one version step at a time. Writes notify the
 * URI they touched, and query registers its cursor on its URI so observers can reload; applyBatch
 * runs the individual operations, which call back into insert, update and delete, inside one
 * transaction.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.wellelio.nutapp.provider.Data.Product;
import com.wellelio.nutapp.provider.Data.User;
import com.wellelio.nutapp.util.PrefUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import timber.log.Timber;

public class DataContentProvider extends ContentProvider {

    private static final String TAG = DataContentProvider.class.getSimpleName();

    public static final String DATABASE_NAME = "nuts.db";
    /**
     * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
     * oldVersion; a new step has to go there and into createProductTable.
     */
    public static final int DATABASE_VERSION = 29;

    private static final UriMatcher sUriMatcher;

    private DataOpenHelper mOpenHelper;

    private static final int USERS = 1;
    private static final int PRODUCTS = 2;

    static {
        // Only the bare table paths are registered, so a row URI such as the .../product/5 that
        // insert returns does not match, and query, getType, insert, delete and update reject it
        // as unknown.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Data.CONTENT_AUTHORITY, Data.User.TABLE_NAME, USERS);
        sUriMatcher.addURI(Data.CONTENT_AUTHORITY, Data.Product.TABLE_NAME, PRODUCTS);
    }

    private static class DataOpenHelper extends SQLiteOpenHelper {

        private Context mContext;

        private DataOpenHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.mContext = context;
        }

        /**
         * Runs only when no database exists yet and builds both tables at their current layout, so
         * a fresh install never runs the upgrade steps.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            createUserTable(db);
            createProductTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Databases older than 14 are rebuilt: the user table is dropped, onCreate recreates
            // both tables at the current layout, and the return skips every later step.
            if (oldVersion < 14) {
                db.execSQL("DROP TABLE IF EXISTS user");
                onCreate(db);
                return;
            }

            // From 14 on, the steps run cumulatively in ascending order, each guarded only by the
            // old version. Upgrading from 25 runs the steps for 26 through 29; upgrading from 16
            // first creates a five-column product table and then adds the remaining columns step
            // by step. Versions 24 and 25 have no step of their own.
            if (oldVersion < 17) {
                createNutTableColumnFor17(db);
            }

            if (oldVersion < 18) {
                createNutTableColumnFor18(db);
            }

            if (oldVersion < 19) {
                alterProductTableColumnFor19(db);
            }

            if (oldVersion < 20) {
                alterProductTableFor20(db);
            }

            // This step changes no schema; it only saves product version 0 through PrefUtils.
            if (oldVersion < 21) {
                alterNutTableFor21(db);
            }

            if (oldVersion < 22) {
                alterTableFor22(db);
            }

            if (oldVersion < 23) {
                alterTableFor23(db);
            }

            if (oldVersion < 26) {
                alterTableFor26(db);
            }

            if (oldVersion < 27) {
                alterTableFor27(db);
            }

            if (oldVersion < 28) {
                alterTableFor28(db);
            }

            if (oldVersion < 29){
                alterTableFor29(db);
            }
        }

        /**
         * _ID is INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when an insert
         * leaves it out.
         */
        private void createUserTable(SQLiteDatabase db) {
            final String nutSql = "CREATE TABLE " + User.TABLE_NAME + " (" +
                    User._ID + " INTEGER PRIMARY KEY," +
                    User.UUID + " TEXT," +
                    User.USER_INFO + " TEXT );";
            db.execSQL(nutSql);
        }

        // Full product table as of the current database version
        private void createProductTable(SQLiteDatabase db) {
            // Columns and defaults must equal the table that the upgrade chain, from
            // createNutTableColumnFor17 through alterTableFor29, produces, because a database can
            // reach the current version either way.
            final String nutSql = "CREATE TABLE " + Product.TABLE_NAME + " (" +
                    Product._ID + " INTEGER PRIMARY KEY," +
                    Product.PRODUCT_ID + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.CUSTOMIZATION + " TEXT," +
                    Product.LAST_FIRMWARE + " TEXT," +
                    Product.FIRMWARE_UPDATED + " TEXT," +
                    Product.BIND_PATH + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.CALL_DEVICE_TIME + " INTEGER UNSIGNED DEFAULT 35," +
                    Product.VALID_RECONNECTION_RSSI + " INTEGER DEFAULT -75," +
                    Product.RADIO_PARAMS + " TEXT," +
                    Product.BUILTIN + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.APP_ALERT_DELAY + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.LOW_BATTERY_LEVEL + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.SHOP_TYPE + " INTEGER UNSIGNED DEFAULT 1," +
                    Product.LOW_BATTERY_ALERT + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.ALERT + " TEXT," +
                    Product.MODE + " TEXT," +
                    Product.DISCONNECT_ALERT + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.UNBIND_COUNTDOWN + " TEXT," +
                    Product.WORK_MODE + " INTEGER UNSIGNED DEFAULT 0" +
                    " );";
            db.execSQL(nutSql);
        }

        /**
         * First form of the product table. Later steps append columns with ALTER TABLE ADD COLUMN,
         * and existing rows read the declared default for each new column.
         */
        private void createNutTableColumnFor17(SQLiteDatabase db) {
            final String nutSql = "CREATE TABLE " + Product.TABLE_NAME + " (" +
                    Product._ID + " INTEGER PRIMARY KEY," +
                    Product.PRODUCT_ID + " INTEGER UNSIGNED DEFAULT 0," +
                    Product.CUSTOMIZATION + " TEXT," +
                    Product.LAST_FIRMWARE + " TEXT," +
                    Product.FIRMWARE_UPDATED + " TEXT" +
                    " );";
            db.execSQL(nutSql);
        }

        /**
         * Saves product version 0 through PrefUtils, as the steps up to 23 also do, and then adds
         * four columns whose defaults of 35 and -75 match createProductTable.
         */
        private void createNutTableColumnFor18(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.BIND_PATH + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.CALL_DEVICE_TIME + " INTEGER UNSIGNED DEFAULT 35";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.VALID_RECONNECTION_RSSI + " INTEGER DEFAULT -75";
            db.execSQL(sql);
            sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.RADIO_PARAMS + " TEXT";
            db.execSQL(sql);
        }

        private void alterProductTableColumnFor19(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.BUILTIN + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
        }

        private void alterProductTableFor20(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " + Product.APP_ALERT_DELAY + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
        }

        private void alterNutTableFor21(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
        }

        private void alterTableFor22(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.LOW_BATTERY_LEVEL + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
        }

        private void alterTableFor23(SQLiteDatabase db) {
            PrefUtils.saveProductVersion(mContext, 0);
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.SHOP_TYPE + " INTEGER UNSIGNED DEFAULT 1";
            db.execSQL(sql);
        }

        /**
         * From this step on no product version is saved; only columns are added.
         */
        private void alterTableFor26(SQLiteDatabase db) {
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.LOW_BATTERY_ALERT + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);

            sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.ALERT + " TEXT";
            db.execSQL(sql);

            sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.MODE + " TEXT";
            db.execSQL(sql);
        }

        private void alterTableFor27(SQLiteDatabase db) {
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.DISCONNECT_ALERT+ " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
        }

        private void alterTableFor28(SQLiteDatabase db) {
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.UNBIND_COUNTDOWN+ " TEXT";
            db.execSQL(sql);
        }

        private void alterTableFor29(SQLiteDatabase db) {
            String sql = "ALTER TABLE " + Product.TABLE_NAME + " ADD COLUMN " +
                    Product.WORK_MODE + " INTEGER UNSIGNED DEFAULT 0";
            db.execSQL(sql);
        }

    }

    /**
     * Returns true without opening the database; SQLiteOpenHelper opens it and runs onCreate or
     * onUpgrade on the first getReadableDatabase or getWritableDatabase call.
     */
    @Override
    public boolean onCreate() {
        mOpenHelper = new DataOpenHelper(getContext());
        return true;
    }

    /**
     * Maps each user column to itself; SQLiteQueryBuilder rewrites the requested columns through
     * this map.
     */
    private static final HashMap<String, String> sUserProjectionMap;

    static {
        sUserProjectionMap = new HashMap<>();
        sUserProjectionMap.put(User._ID, User._ID);
        sUserProjectionMap.put(User.UUID, User.UUID);
        sUserProjectionMap.put(User.USER_INFO, User.USER_INFO);
    }

    private static final HashMap<String, String> sProductProjectionMap;

    static {
        // Covers each of the eighteen columns declared in Data.Product, each mapped to itself.
        sProductProjectionMap = new HashMap<>();
        sProductProjectionMap.put(Product.PRODUCT_ID, Product.PRODUCT_ID);
        sProductProjectionMap.put(Product.CUSTOMIZATION, Product.CUSTOMIZATION);
        sProductProjectionMap.put(Product.LAST_FIRMWARE, Product.LAST_FIRMWARE);
        sProductProjectionMap.put(Product.FIRMWARE_UPDATED, Product.FIRMWARE_UPDATED);
        sProductProjectionMap.put(Product.BIND_PATH, Product.BIND_PATH);
        sProductProjectionMap.put(Product.CALL_DEVICE_TIME, Product.CALL_DEVICE_TIME);
        sProductProjectionMap.put(Product.VALID_RECONNECTION_RSSI, Product.VALID_RECONNECTION_RSSI);
        sProductProjectionMap.put(Product.RADIO_PARAMS, Product.RADIO_PARAMS);
        sProductProjectionMap.put(Product.BUILTIN, Product.BUILTIN);
        sProductProjectionMap.put(Product.APP_ALERT_DELAY, Product.APP_ALERT_DELAY);
        sProductProjectionMap.put(Product.LOW_BATTERY_LEVEL, Product.LOW_BATTERY_LEVEL);
        sProductProjectionMap.put(Product.SHOP_TYPE, Product.SHOP_TYPE);
        sProductProjectionMap.put(Product.LOW_BATTERY_ALERT, Product.LOW_BATTERY_ALERT);
        sProductProjectionMap.put(Product.ALERT, Product.ALERT);
        sProductProjectionMap.put(Product.MODE, Product.MODE);
        sProductProjectionMap.put(Product.DISCONNECT_ALERT, Product.DISCONNECT_ALERT);
        sProductProjectionMap.put(Product.UNBIND_COUNTDOWN, Product.UNBIND_COUNTDOWN);
        sProductProjectionMap.put(Product.WORK_MODE, Product.WORK_MODE);
    }

    /**
     * Picks the table and projection map from the URI code, then queries the readable database
     * with no grouping. An unknown URI throws IllegalArgumentException before the database is
     * opened. The cursor is registered on the requested URI, so a later notifyChange there, as
     * delete and update send, tells its observers to reload.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

        switch (sUriMatcher.match(uri)) {
            case USERS:
                qb.setTables(User.TABLE_NAME);
                qb.setProjectionMap(sUserProjectionMap);
                break;

            case PRODUCTS:
                qb.setTables(Product.TABLE_NAME);
                qb.setProjectionMap(sProductProjectionMap);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // If no sort order is specified use the default
        String orderBy;
        // An empty sort string becomes null, which leaves the row order to SQLite.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = null;
        } else {
            orderBy = sortOrder;
        }

        // Get the database and run the query
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = qb.query(db, projection, selection, selectionArgs, null, null, orderBy);

        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case USERS:
                return User.CONTENT_TYPE;
            case PRODUCTS:
                return Product.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Validation runs before the database is touched: null values, a user row without UUID, a
     * product row without PRODUCT_ID, or an unknown URI each throw IllegalArgumentException. The
     * second switch then needs no default, since unknown URIs have already thrown.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String errorString = null;
        if (values == null) {
            throw new IllegalArgumentException("Content values can not be empty");
        }

        switch (sUriMatcher.match(uri)) {
            case USERS:
                if (!values.containsKey(User.UUID))
                    errorString = "uuid in user table can not be empty";
                break;

            case PRODUCTS:
                if (!values.containsKey(Product.PRODUCT_ID))
                    errorString = "product id in product table can not be empty";

                break;
            default:
                errorString = "Unknown URI " + uri;
        }

        if (null != errorString) {
            throw new IllegalArgumentException(errorString);
        }

        String table = "";
        Uri contentUri = null;

        switch (sUriMatcher.match(uri)) {
            case USERS:
                table = User.TABLE_NAME;
                contentUri = User.CONTENT_URI;
                break;
            case PRODUCTS:
                table = Product.TABLE_NAME;
                contentUri = Product.CONTENT_URI;
                break;
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(table, null, values);

        // If the insert succeeded, the rowId exists.
        if (rowId > 0) {
            // SQLiteDatabase.insert returns -1 on failure and rowids start at 1; withAppendedId
            // turns, for example, id 5 in the product table into .../product/5, which is notified
            // and returned.
            Uri newEntryUri = ContentUris.withAppendedId(contentUri, rowId);
            // notify all listeners of changes and return itemUri:
            getContext().getContentResolver().notifyChange(newEntryUri, null);

            return newEntryUri;
        }

        // If we did not have a success with the insert, throw an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Inserts all rows in one transaction with CONFLICT_IGNORE and counts only those that get a
     * rowid, so three values with one constraint conflict return 2. The return passes through
     * finally, where endTransaction commits because setTransactionSuccessful ran. On an exception,
     * the error is logged, endTransaction rolls back and an SQLException is thrown.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        String tableName = "";

        switch (sUriMatcher.match(uri)) {
            case USERS:
                tableName = User.TABLE_NAME;
                break;

            case PRODUCTS:
                tableName = Product.TABLE_NAME;
                break;
        }

        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();

        db.beginTransaction();
        try {
            int inserted = 0;
            for (ContentValues cv : values) {
                if (db.insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_IGNORE) != -1) {
                    inserted++;
                }
            }

            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri, null);

            return inserted;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            db.endTransaction();
        }
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Each operation calls back into this provider's insert, update or delete, which use the same
     * writable database on this thread, so all of them run inside this transaction. If any throws,
     * endTransaction rolls back every one; an OperationApplicationException is logged before it is
     * rethrown.
     */
    @Override
    public ContentProviderResult[] applyBatch(final ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        final ContentProviderResult[] results = new ContentProviderResult[operations.size()];
        final SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int y = 0;
        db.beginTransaction();
        try {
            for (final ContentProviderOperation operation : operations) {
                // The results array goes back in so that an operation can use an earlier result,
                // such as an inserted row id, through a back-reference.
                results[y] = operation.apply(this, results, y + 1);
                y++;
            }
            db.setTransactionSuccessful();
            // This extra notification covers only the first operation's URI; the individual
            // insert, update and delete calls have already notified their own URIs.
            if (!operations.isEmpty()) {
                getContext().getContentResolver().notifyChange(operations.get(0).getUri(), null);
            }

        } catch (OperationApplicationException e) {
            Timber.e("batch failed: " + e.getLocalizedMessage());
            throw e;
        } finally {
            db.endTransaction();
        }
        return results;
    }

    /**
     * Deletes from the matched table with the caller's selection, then notifies the table URI even
     * when nothing matched. A null selection deletes every row, as in SQLiteDatabase.delete.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Timber.d("delete >>> " + selection + ", " + Arrays.toString(selectionArgs));

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;
        switch (sUriMatcher.match(uri)) {
            case USERS:
                count = db.delete(User.TABLE_NAME, selection, selectionArgs);
                break;
            case PRODUCTS:
                count = db.delete(Product.TABLE_NAME, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * Follows the same flow as delete: it returns SQLite's count of changed rows and notifies the
     * URI even when that count is 0.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Timber.d("update >>> " + selection + ", " + Arrays.toString(selectionArgs) + ", " + values);

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count;

        switch (sUriMatcher.match(uri)) {
            case USERS:
                count = db.update(User.TABLE_NAME, values, selection, selectionArgs);
                break;
            case PRODUCTS:
                count = db.update(Product.TABLE_NAME, values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
