/*
 * Exercises the provider's user and product tables through the ContentResolver, both directly and
 * through the app's helpers (MyUserManager, UserDataHelper, ProductDataHelper) and the Nut getters
 * that depend on stored products. The first test writes a user and a product list and reads them
 * back the way the app does. The second checks what the provider refuses: a row without its
 * table's key, a single-row URI and an unmapped column. It also checks that bulkInsert skips a row
 * whose _ID already exists and that applyBatch runs its operations in order. Both tests share the
 * one resolver of the Robolectric application.
 */
package com.wellelio.nutapp.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.Firmware;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The user and product cache of DataContentProvider, as the app's helpers and readers use it.
 */
@RunWith(RobolectricTestRunner.class)
public class DataContentProviderTest {
    private final ContentResolver mResolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Builds a product row with only the three columns these tests set; firmwareUpdated goes in as
     * given, so a JSON string such as {"dfuType":1} and null are both stored.
     */
    private static ContentValues product(int productId, int bindPath, String firmwareUpdated) {
        ContentValues values = new ContentValues();
        values.put(Data.Product.PRODUCT_ID, productId);
        values.put(Data.Product.BIND_PATH, bindPath);
        values.put(Data.Product.FIRMWARE_UPDATED, firmwareUpdated);
        return values;
    }

    /**
     * A Nut with only a product id and a firmware, marked as the user's own, so the tests tell
     * products apart through its getters alone.
     */
    private static Nut nut(int productId, String firmware) {
        Nut nut = new Nut();
        nut.productId = productId;
        nut.firmware = firmware;
        nut.isMine = true;
        return nut;
    }

    /**
     * Reads one column of every row the URI returns and joins the values with single spaces, for
     * example rows with product ids 5 and 3 give "3 5"; no rows give "".
     */
    private String column(Uri uri, String column) {
        // The column also serves as the sort order, so the joined string does not depend on the
        // order the rows went in.
        try (Cursor cursor = mResolver.query(uri, new String[]{column}, null, null, column)) {
            StringBuilder values = new StringBuilder();
            while (cursor.moveToNext()) {
                // Index 0 because the projection holds only the one requested column; the trailing
                // space is dropped by trim below.
                values.append(cursor.getString(0)).append(' ');
            }
            return values.toString().trim();
        }
    }

    @Test
    public void theUserAndTheProductsAreKeptThereAndTheAppReadsThemBack() {
        User user = new User();
        user.uuid = "uuid-ann";
        user.accessToken = "token-ann";
        // setUser stores the user before the name is set, so the stored name "Ann" can only come
        // from the updateUser call that follows.
        MyUserManager.getInstance().setUser(user);
        user.name = "Ann";
        MyUserManager.getInstance().updateUser(user);
        assertEquals("uuid-ann", column(Data.User.CONTENT_URI, Data.User.UUID));
        User stored = UserDataHelper.getInstance().queryUserInfo();
        assertEquals("Ann", stored.name);
        assertEquals("token-ann", stored.accessToken);

        // the product list as a sync would bring it: product 1 pairs the newer way and takes firmware
        mResolver.bulkInsert(Data.Product.CONTENT_URI, new ContentValues[]{
                product(1, 2, "{\"dfuType\":1}"), product(2, 0, null)});
        Firmware firmware = new Firmware();
        firmware.firmwareVersion = "12";
        firmware.localPath = "/firmware/12.zip";
        // Firmware 12 is stored for product 1 only, against the nuts' own firmware 11.
        ProductDataHelper.getInstance().updateFirmwareOfProduct(1, firmware);
        Nut keys = nut(1, "11");
        Nut bag = nut(2, "11");
        // Product 1 has bind path 2, a dfuType in its firmware JSON and local firmware 12, so all
        // three getters hold; product 2 has bind path 0 and no firmware, so none does.
        assertTrue(keys.isNewOauth() && keys.isDfuEnabled() && keys.hasNewFirmwareLocally());
        assertFalse(bag.isNewOauth() || bag.isDfuEnabled() || bag.hasNewFirmwareLocally());
        // No product 3 was inserted, so the lookup gives null.
        assertNull(ProductDataHelper.getInstance().getProductById(3));
    }

    @Test
    public void itWantsEachTablesKeyAnswersOnlyItsTwoTablesAndMappedColumnsAndAppliesBatches() throws Exception {
        for (Uri table : Arrays.asList(Data.User.CONTENT_URI, Data.Product.CONTENT_URI)) {
            // The same keyless row, holding only USER_INFO, goes to both tables, and each refuses
            // it for lack of its own key column.
            ContentValues keyless = new ContentValues();
            keyless.put(Data.User.USER_INFO, "{}");
            assertThrows(IllegalArgumentException.class, () -> mResolver.insert(table, keyless));
        }
        Uri row = mResolver.insert(Data.Product.CONTENT_URI, product(3, 0, null));
        // Queries are answered only on the table URIs, not on the single-row URI that insert
        // returns.
        assertThrows(IllegalArgumentException.class, () -> mResolver.query(row, null, null, null, null));
        // _ID is not among the columns the provider maps for queries, so asking for it fails.
        assertThrows(IllegalArgumentException.class, () -> column(Data.Product.CONTENT_URI, Data.Product._ID));

        // a row already there is skipped, the others go in
        ContentValues again = product(4, 0, null);
        // The row reuses product 3's _ID, so bulkInsert skips it while product 5 goes in: the
        // table holds "3 5" and product 4 never appears.
        again.put(Data.Product._ID, ContentUris.parseId(row));
        mResolver.bulkInsert(Data.Product.CONTENT_URI, new ContentValues[]{again, product(5, 0, null)});
        assertEquals("3 5", column(Data.Product.CONTENT_URI, Data.Product.PRODUCT_ID));

        // The delete removes product 3 and leaves 5; the update has no selection, so it then sets
        // every remaining row to 6. Run the other way round, both rows would read 6 and the result
        // would be "6 6".
        ArrayList<ContentProviderOperation> batch = new ArrayList<>();
        batch.add(ContentProviderOperation.newDelete(Data.Product.CONTENT_URI)
                .withSelection(Data.Product.PRODUCT_ID + " = ?", new String[]{"3"}).build());
        batch.add(ContentProviderOperation.newUpdate(Data.Product.CONTENT_URI)
                .withValue(Data.Product.PRODUCT_ID, 6).build());
        mResolver.applyBatch(Data.CONTENT_AUTHORITY, batch);
        assertEquals("6", column(Data.Product.CONTENT_URI, Data.Product.PRODUCT_ID));
    }
}
