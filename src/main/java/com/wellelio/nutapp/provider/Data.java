/*
 * Defines the contract that the provider and its helpers share: the authority and base URI, and
 * for each of the two tables its URI, directory MIME type, table name and column names.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class Data {

    /**
     * This evaluates to "com.wellelio.trangjan.findeasy.provider", and it must equal the authority
     * the provider is registered under.
     */
    public static final String CONTENT_AUTHORITY = String.format("%s.provider",
            "com.wellelio.trangjan.findeasy");
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    private Data() {
    }

    public static final class Product implements BaseColumns {

        private Product() {
        }

        /**
         * TABLE_NAME is a compile-time constant, so reading it here, before its declaration,
         * already yields "product" and not null.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(Product.TABLE_NAME).build();

        /**
         * Example: vnd.android.cursor.dir/vnd.com.wellelio.trangjan.findeasy.provider.product.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + Data.CONTENT_AUTHORITY + "." + Product.TABLE_NAME;

        public static final String TABLE_NAME = "product";

        /**
         * These names must match the columns that the provider's createProductTable and upgrade
         * steps create, and its product projection map.
         */
        public static final String PRODUCT_ID = "product_id";
        public static final String CUSTOMIZATION = "customization";
        public static final String LAST_FIRMWARE = "last_firmware";
        public static final String FIRMWARE_UPDATED = "firmware_updated";
        public static final String BIND_PATH = "bind_path";
        public static final String CALL_DEVICE_TIME = "call_device_time";
        public static final String VALID_RECONNECTION_RSSI = "valid_reconnection_rssi";
        public static final String RADIO_PARAMS = "radio_params";
        public static final String BUILTIN = "builtin";
        public static final String APP_ALERT_DELAY = "app_alert_delay";
        public static final String LOW_BATTERY_LEVEL = "low_battery_level";
        public static final String SHOP_TYPE = "shop_type";
        public static final String LOW_BATTERY_ALERT = "low_battery_alert";
        public static final String ALERT = "alert";
        public static final String MODE = "mode";
        public static final String DISCONNECT_ALERT = "disconnect_alert";
        public static final String UNBIND_COUNTDOWN = "unbind_countdown";
        public static final String WORK_MODE = "work_mode";
    }

    public static final class User implements BaseColumns {

        private User() {
        }

        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath(User.TABLE_NAME).build();

        /**
         * Returned by the provider's getType for the user table URI.
         */
        public static final String CONTENT_TYPE =
                ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd." + Data.CONTENT_AUTHORITY + "." + User.TABLE_NAME;

        public static final String TABLE_NAME = "user";

        /**
         * The provider's insert rejects user rows whose values lack this key.
         */
        public static final String UUID = "uuid";
        public static final String USER_INFO = "user_info";
    }
}
