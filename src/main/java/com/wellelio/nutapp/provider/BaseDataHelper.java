/*
 * Wraps a ContentResolver so that subclasses can read and write one table, named by their
 * getContentUri, through the provider. The application context comes from the
 * NutTrackerApplication singleton, either in the constructor or later in getContext, and each data
 * method looks up the resolver from it at call time. Without a context the methods skip the call
 * and return null or 0 instead of throwing, so callers must handle those values.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.wellelio.nutapp.NutTrackerApplication;

import java.util.ArrayList;

public abstract class BaseDataHelper {

    private Context mContext;

    public BaseDataHelper() {
        NutTrackerApplication application = NutTrackerApplication.getInstance();
        if (null != application) {
            mContext = application.getApplicationContext();
        }
    }

    /**
     * Retries the singleton lookup when the constructor ran before the application instance
     * existed; once found, the context is reused on later calls.
     */
    public Context getContext() {
        if (null == mContext) {
            NutTrackerApplication application = NutTrackerApplication.getInstance();
            if (null != application) {
                mContext = application.getApplicationContext();
            }
        }
        return mContext;
    }

    /**
     * The table URI used by notifyChange, insert, bulkInsert, update, delete, getList and the
     * query without a URI argument.
     */
    protected abstract Uri getContentUri();

    private ContentResolver getContentResolver() {
        Context context = getContext();
        if (context != null) {
            return context.getContentResolver();
        }
        return null;
    }

    public void notifyChange() {
        ContentResolver cr = getContentResolver();
        if (cr != null)
            cr.notifyChange(getContentUri(), null);
    }

    /**
     * Queries any URI the caller passes, not only getContentUri; returns null when no context is
     * available.
     */
    protected final Cursor query(Uri uri,
                                 String[] projection,
                                 String selection,
                                 String[] args,
                                 String orderBy) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return null;

        return cr.query(uri, projection, selection, args, orderBy);
    }

    protected final Cursor query(String[] projection,
                                 String selection,
                                 String[] args,
                                 String orderBy) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return null;

        return cr.query(getContentUri(), projection, selection, args, orderBy);
    }

    protected final Uri insert(ContentValues cv) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return null;

        return cr.insert(getContentUri(), cv);
    }

    /**
     * Returns the provider's count, or 0 without a resolver, so 0 alone does not tell an empty
     * input from a missing context.
     */
    protected final int bulkInsert(ContentValues[] cv) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return 0;

        return cr.bulkInsert(getContentUri(), cv);

    }

    protected final int update(final ContentValues cv, final String where, final String[] args) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return 0;

        return cr.update(getContentUri(), cv, where, args);
    }

    protected final int delete(final String where, final String[] args) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return 0;

        return cr.delete(getContentUri(), where, args);
    }

    protected final Cursor getList(String[] projection, String selection,
                                   String[] selectionArgs, String sortOrder) {

        ContentResolver cr = getContentResolver();
        if (cr == null)
            return null;

        return cr.query(getContentUri(), projection, selection,
                selectionArgs, sortOrder);
    }

    /**
     * The batch goes to the authority from Data, not to getContentUri, so one batch may touch both
     * tables. Any exception is printed and swallowed, including the one raised when the resolver
     * is null, so the caller cannot tell whether the batch was applied.
     */
    protected final void applyBatch(final ArrayList<ContentProviderOperation> operations) {
        final ContentResolver rs = getContentResolver();
        try {
            rs.applyBatch(Data.CONTENT_AUTHORITY, operations);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
