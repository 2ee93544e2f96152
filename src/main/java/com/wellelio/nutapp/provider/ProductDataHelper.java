/*
 * Gives one shared access point to the product table through BaseDataHelper, whose query and
 * update act on the URI from getContentUri. getProductById fetches one row with PRODUCT_PROJECTION
 * and maps it into a Product, while updateFirmwareOfProduct writes back only the firmware JSON
 * column.
 */
package com.wellelio.nutapp.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.entity.Alert;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.FirmwareUpdated;
import com.wellelio.nutapp.entity.Product;

/**
 * Reads products from the product table by product id and keeps their latest firmware there. JSON
 * columns are parsed with Gson; an empty column leaves its field null.
 */
public class ProductDataHelper extends BaseDataHelper {
    private static ProductDataHelper sInstance;
    /**
     * Every column that createProductFromCursor reads must be listed here, or its lookup by name
     * fails.
     */
    public static final String[] PRODUCT_PROJECTION = {
            Data.Product.PRODUCT_ID,
            Data.Product.BIND_PATH,
            Data.Product.LAST_FIRMWARE,
            Data.Product.FIRMWARE_UPDATED,
            Data.Product.ALERT,
            Data.Product.UNBIND_COUNTDOWN
    };

    /**
     * synchronized so threads calling at the same moment still share one instance.
     */
    public static synchronized ProductDataHelper getInstance() {
        if (sInstance == null) {
            sInstance = new ProductDataHelper();
        }
        return sInstance;
    }

    @Override
    protected Uri getContentUri() {
        return Data.Product.CONTENT_URI;
    }

    /**
     * Null when the product is not in the table.
     */
    public Product getProductById(int productId) {
        // The id goes in as a selection argument rather than being pasted into the SQL text.
        Cursor cursor = query(PRODUCT_PROJECTION, Data.Product.PRODUCT_ID + " = ? ",
                new String[]{String.valueOf(productId)}, null);
        Product product = null;
        if (cursor != null) {
            try {
                // If several rows share the id, only the first is read.
                if (cursor.moveToFirst()) {
                    product = createProductFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        }
        return product;
    }

    /**
     * Stores the firmware in the product's row; a product that is not in the table is left out.
     */
    public void updateFirmwareOfProduct(int productId, Firmware firmware) {
        ContentValues values = new ContentValues();
        values.put(Data.Product.LAST_FIRMWARE, GsonHelper.getInstance().toJson(firmware));
        // Only LAST_FIRMWARE changes; the other columns of the row keep their values.
        update(values, Data.Product.PRODUCT_ID + " = ? ", new String[]{String.valueOf(productId)});
    }

    private Product createProductFromCursor(Cursor cursor) {
        Product product = new Product();
        // Columns are found by name, so the order of PRODUCT_PROJECTION doesn't matter.
        product.productId = cursor.getInt(cursor.getColumnIndex(Data.Product.PRODUCT_ID));
        product.bindPath = cursor.getInt(cursor.getColumnIndex(Data.Product.BIND_PATH));
        product.firmware = GsonHelper.getClassFromJsonString(
                cursor.getString(cursor.getColumnIndex(Data.Product.LAST_FIRMWARE)), Firmware.class);
        product.firmwareUpdated = GsonHelper.getClassFromJsonString(
                cursor.getString(cursor.getColumnIndex(Data.Product.FIRMWARE_UPDATED)), FirmwareUpdated.class);
        product.alert = GsonHelper.getClassFromJsonString(
                cursor.getString(cursor.getColumnIndex(Data.Product.ALERT)), Alert.class);
        // UnbindCountdown is a type nested in Product, parsed from JSON like the other columns.
        product.unbindCountdown = GsonHelper.getClassFromJsonString(
                cursor.getString(cursor.getColumnIndex(Data.Product.UNBIND_COUNTDOWN)), Product.UnbindCountdown.class);
        return product;
    }
}
