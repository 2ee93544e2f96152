/*
 * Stores the app user as one JSON blob per row, keyed by uuid, through the content URI the base
 * helper reads and writes. Reads go through createUserFromCursor, which rebuilds the User from the
 * user_info column, and writes go through createContentValues, which serializes the whole User
 * back into that column. updateOrInsertUserInfo looks the uuid up first and then chooses insert or
 * update.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.SilenceTime;
import com.wellelio.nutapp.entity.User;

import org.json.JSONException;
import org.json.JSONObject;

public class UserDataHelper extends BaseDataHelper {
    /**
     * Lazily created shared instance; getInstance is synchronized so concurrent first calls still
     * build only one.
     */
    private static UserDataHelper sInstance;
    public static final String[] USER_PROJECTION = {
            "uuid",
            "user_info"
    };

    public static synchronized UserDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new UserDataHelper();
        }
        return sInstance;
    }

    @Override
    protected Uri getContentUri() {
        return Data.User.CONTENT_URI;
    }

    /**
     * Takes whichever row the cursor yields first, with no uuid filter, and returns null when the
     * table is empty or the cursor is null.
     */
    public synchronized User queryUserInfo() {
        Cursor cursor = query(USER_PROJECTION, null, null, null);
        User userInfo = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    userInfo = createUserFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return userInfo;
    }

    public User queryUserInfoByUUID(final String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            return null;
        }
        Cursor cursor = query(USER_PROJECTION, "uuid = ? ", new String[]{uuid}, null);
        User userInfo = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    userInfo = createUserFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return userInfo;
    }

    public void updateOrInsertUserInfo(User user) {
        // A null lookup result leads to insert, otherwise the row with that uuid is overwritten,
        // so repeated calls with one uuid update its row rather than adding another.
        User userInfo = queryUserInfoByUUID(user.uuid);
        if (userInfo == null) {
            insert(createContentValues(user));
        } else {
            update(createContentValues(user), "uuid = ? ", new String[]{user.uuid});
        }
    }

    public void deleteUser() {
        // No selection is passed, so the delete is not limited to one uuid.
        delete(null, null);
    }

    public User createUserFromCursor(Cursor cursor) {
        String userJson = cursor.getString(cursor.getColumnIndex("user_info"));
        User user = null;
        if(!TextUtils.isEmpty(userJson)) {
            user = GsonHelper.getClassFromJsonString(userJson, User.class);
            // The silence time is held as a separate JSON string field inside the user JSON, so it
            // needs its own parse step.
            user.silenceTime = GsonHelper.getClassFromJsonString(user.strSafeTime, SilenceTime.class);
            if(!TextUtils.isEmpty(user.uuid) && TextUtils.isEmpty(user.accessToken)) {
                // 未解析出AccessToken时，直接从原始JSON中读取
                try {
                    JSONObject json = new JSONObject(userJson);
                    // getString throws when the key is absent; that lands in the catch and leaves
                    // the token empty.
                    user.accessToken = json.getString("accessToken");
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if(user.needInitDefaultValue(userJson)) {
                user.initDefaultValue();
            }
        }
        return user;
    }

    public ContentValues createContentValues(User user) {
        ContentValues values = new ContentValues();
        values.put("uuid", user.uuid);
        // The uuid is written both as its own column, which the "uuid = ?" selections match on,
        // and again inside the JSON blob.
        String json = GsonHelper.getInstance().toJson(user);
        values.put("user_info", json);
        return values;
    }
}
