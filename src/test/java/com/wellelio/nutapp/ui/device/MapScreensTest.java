/*
 * Robolectric tests that seed Room with location records or member locations, build the map, list
 * and detail screens from intents, and check what they render. Before each test, setUp installs a
 * user whose map source is the Huawei map, so the screens add the fragment tagged "HWMapFragment".
 * The Geocoder is replaced by ShadowPlaceGeocoder, whose static fields are shared by the tests and
 * the screens. The screens chain through intents taken with getNextStartedActivity and built into
 * new controllers. A call to settle follows each setup or database insert so that worker-thread
 * results reach the views before any assertion.
 */
package com.wellelio.nutapp.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.huawei.hms.maps.HuaweiMap;
import com.huawei.hms.maps.MapView;
import com.huawei.hms.maps.model.LatLng;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.CustomLatLng;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.Position;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.MemberLocationActivity;
import com.wellelio.nutapp.util.CalendarUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The map screens on the map source that runs here (4, the Huawei map): a tracker's location
 * history on the map and in the list, a record's detail, a member's last location.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapScreensTest.ShadowPlaceGeocoder.class)
public class MapScreensTest {
    /**
     * Device id used by every inserted record and by the nut passed to the map screen, so the
     * screens' lookups by this id find the records.
     */
    private static final String DEVICE = "C0:00:00:00:00:01";
    /**
     * Admin area, locality, thoroughfare and sub-thoroughfare that the shadow geocoder sets,
     * joined by spaces; the detail screen is expected to show the same text without the admin
     * area.
     */
    private static final String ADDRESS = "Beijing Dongcheng Chang'an Avenue 1";

    /**
     * Robolectric builds a new application for each test, so the user and its Huawei map source
     * are installed again here; the static flag is cleared because static fields keep their value
     * from one test to the next.
     */
    @Before
    public void setUp() {
        User user = new User();
        user.uuid = "user-1";
        user.mapSource = User.MAP_SOURCE_HWMAP;
        MyUserManager.getInstance().setUser(user);
        ShadowPlaceGeocoder.sNamesNoPart = false;
    }

    /** Android's Geocoder, answering one street address for every point, or a place with no part named. */
    @Implements(Geocoder.class)
    public static class ShadowPlaceGeocoder {
        /**
         * When true, the first lookup returns an address that has only coordinates and any later
         * lookup returns an empty list.
         */
        static boolean sNamesNoPart;
        /**
         * Counts every call and is not reset in setUp, so the test that checks it zeroes it just
         * before building its screen.
         */
        static int sLookups;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Counted before either branch, so lookups that get an empty list are counted too.
            sLookups++;
            Address address = new Address(Locale.getDefault());
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            // Example: with sLookups at 0, the first call makes it 1 and gets the bare address; a
            // second call would make it 2 and get an empty list, and the test would then see 2.
            if (sNamesNoPart) {
                // asked again, it knows nothing, which ends the screen's asking
                return sLookups == 1 ? Collections.singletonList(address) : Collections.emptyList();
            }
            address.setAdminArea("Beijing");
            address.setLocality("Dongcheng");
            address.setThoroughfare("Chang'an Avenue");
            address.setSubThoroughfare("1");
            return Collections.singletonList(address);
        }
    }

    @Test
    public void locationHistoryShowsRecordsOnMapAndListWithAddressesAndOpensDetail() {
        // Offsets of 3600, 1800 and 600 below now make the disconnect record the newest and the
        // found record the oldest.
        long now = CalendarUtils.getTimestamp();
        List<LocationRecord> records = new ArrayList<>();
        records.add(new LocationRecord(LocationRecord.TYPE_FOUND, DEVICE, new Position(now - 3600, 39.9087, 116.3975)));
        records.add(new LocationRecord(LocationRecord.TYPE_CONNECT, DEVICE, new Position(now - 1800, 39.9200, 116.4100)));
        records.add(new LocationRecord(LocationRecord.TYPE_DISCONNECT, DEVICE, new Position(now - 600, 39.9300, 116.4200)));
        NutTrackerApplication.getInstance().getDatabase().locationRecordDao().insertAll(records);
        Nut nut = new Nut();
        nut.bleDeviceId = DEVICE;

        // setup runs create, start and resume; the nut carries only the device id that the screen
        // queries by.
        MapLocationActivity map = Robolectric.buildActivity(MapLocationActivity.class,
                new Intent().putExtra("nut", nut)).setup().get();
        settle();
        // the newest record is the marker the camera goes to, in the map's (GCJ-02) coordinates
        CustomLatLng newest = new CustomLatLng(39.9300, 116.4200).latLng2Map();
        // Read after settle so the camera move to the newest marker has already run.
        LatLng target = huaweiMap(map, "HWMapFragment").getCameraPosition().target;
        assertEquals(newest.getLatitude(), target.latitude, 1e-6);
        assertEquals(newest.getLongitude(), target.longitude, 1e-6);
        assertRows(map);

        // The record menu item starts the list screen; Robolectric only records the intent, so the
        // test builds the list activity from it.
        shadowOf(map).clickMenuItem(R.id.action_record);
        Intent listIntent = shadowOf(map).getNextStartedActivity();
        LocationListActivity list = Robolectric.buildActivity(LocationListActivity.class, listIntent).setup().get();
        settle();
        RecyclerView rows = assertRows(list);

        // Position 0 is the newest record, the disconnect, which is why the detail's name is the
        // disconnect string.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent detailIntent = shadowOf(list).getNextStartedActivity();
        LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class, detailIntent).setup().get();
        settle();
        assertEquals("Dongcheng Chang'an Avenue 1", text(detail, R.id.tv_address));
        assertEquals(map.getString(R.string.location_record_disconnect), text(detail, R.id.tv_name));
    }

    /** A point that the geocoder names no part of is looked up once, not again every 100 ms. */
    @Test
    public void aPointWithNoNamedPartIsLookedUpOnce() {
        // Set before the insert and the screen, so every lookup this test causes uses the no-part
        // branch.
        ShadowPlaceGeocoder.sNamesNoPart = true;
        NutTrackerApplication.getInstance().getDatabase().locationRecordDao().insertAll(Collections.singletonList(
                new LocationRecord(LocationRecord.TYPE_FOUND, DEVICE, new Position(CalendarUtils.getTimestamp(), 39.9087, 116.3975))));
        // Zeroed just before the screen is built, so only the list screen's own lookups are
        // counted.
        ShadowPlaceGeocoder.sLookups = 0;
        Robolectric.buildActivity(LocationListActivity.class, new Intent().putExtra("device_id", DEVICE)).setup();
        settle();
        // settle runs 30 rounds of 200 ms looper time, about 6 seconds, so a lookup repeated every
        // 100 ms would leave the count far above 1.
        assertEquals(1, ShadowPlaceGeocoder.sLookups);
    }

    @Test
    public void memberMapShowsTheMembersLastLocation() {
        MemberDevice device = new MemberDevice();
        device.deviceCode = "phone-2";
        device.locationEnable = MemberDevice.LOCATION_PERMISSION_ENABLE;
        Member member = new Member();
        member.userCode = "user-2";
        member.name = "Li";
        member.type = String.valueOf(Member.MEMBER_TYPE_NORMAL);
        member.deviceStatus = device;
        long now = CalendarUtils.getTimestamp();
        // A location already exists when the screen opens, so the later insert checks an update
        // rather than a first load.
        insertMemberLocation(now - 600, 39.9087, 116.3975);

        MemberLocationActivity activity = Robolectric.buildActivity(MemberLocationActivity.class,
                new Intent().putExtra("member", member)).setup().get();
        settle();
        // a location synced once the map is up moves the marker there
        insertMemberLocation(now - 60, 39.9300, 116.4200);
        settle();
        // The full four-part address, because sNamesNoPart is false in this test.
        assertEquals(ADDRESS, text(activity, R.id.tv_member_location));
        CustomLatLng position = new CustomLatLng(39.9300, 116.4200).latLng2Map();
        LatLng target = huaweiMap(activity, "HWMapFragment").getCameraPosition().target;
        assertEquals(position.getLatitude(), target.latitude, 1e-6);
        assertEquals(position.getLongitude(), target.longitude, 1e-6);
    }

    /**
     * AMap and Mapbox cannot draw here and Google has no Play services: the detail screen still
     * opens, with the map the source names (none for Google, after the missing-services toast).
     */
    @Test
    public void sourcesThatCannotDrawHereStillOpenTheScreen() {
        // Indexed by map source: index 0 is unused and sources 1 to 3 each name the fragment tag
        // expected for them.
        String[] tags = {null, "AMapFragment", "GoogleFragment", "MapBoxFragment"};
        // Sources 1 to 3 only; source 4, the Huawei map, is covered by the other tests.
        for (int source = 1; source <= 3; source++) {
            // The user is changed and set again before each screen is built, so the screen reads
            // the new source.
            User user = MyUserManager.getInstance().getUser();
            user.mapSource = source;
            MyUserManager.getInstance().setUser(user);
            Intent intent = new Intent().putExtra("title", "t").putExtra("type", 0)
                    .putExtra("position", new Position(CalendarUtils.getTimestamp(), 39.9087, 116.3975));
            LocationDetailActivity detail = Robolectric.buildActivity(LocationDetailActivity.class, intent).setup().get();
            settle();
            assertFalse(detail.isFinishing());
            Fragment map = detail.getSupportFragmentManager().findFragmentByTag(tags[source]);
            // Source 2 is the source for which no map fragment is expected.
            if (source == 2) {
                assertNull(map);
            } else {
                assertEquals(tags[source], map.getTag());
            }
        }
    }

    /**
     * Stored under "user-2" and "phone-2", the codes the member test gives its member and device.
     */
    private static void insertMemberLocation(long time, double latitude, double longitude) {
        NutTrackerApplication.getInstance().getDatabase().memberLocationDao().insert(
                new MemberLocation("user-2", "phone-2", new Position(time, latitude, longitude)));
    }

    /** The list shows the records newest first (disconnect, connect, found), each with its address. */
    private static RecyclerView assertRows(Activity activity) {
        // Laid out 5000 pixels tall so all three rows are bound; otherwise
        // findViewHolderForAdapterPosition may return null for a row that was not laid out.
        RecyclerView rows = activity.findViewById(R.id.rv_list);
        rows.measure(0, 0);
        rows.layout(0, 0, 1080, 5000);
        int[] types = {R.string.location_record_disconnect, R.string.location_record_connect, R.string.location_record_found};
        for (int i = 0; i < types.length; i++) {
            RecyclerView.ViewHolder holder = rows.findViewHolderForAdapterPosition(i);
            assertEquals(activity.getString(types[i]), rowText(holder, R.id.tv_location_record_type));
            assertEquals(ADDRESS, rowText(holder, R.id.tv_location_record_text));
        }
        return rows;
    }

    private static String rowText(RecyclerView.ViewHolder holder, int id) {
        return ((TextView) holder.itemView.findViewById(id)).getText().toString();
    }

    /**
     * getMapAsync hands the map to a callback; idling the main looper lets the callback run, and
     * the one-element array carries the map out of the lambda.
     */
    private static HuaweiMap huaweiMap(FragmentActivity activity, String tag) {
        MapView mapView = activity.getSupportFragmentManager().findFragmentByTag(tag).getView().findViewById(R.id.mapView);
        HuaweiMap[] map = new HuaweiMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Room and the geocoder answer on worker threads; the screens step on the main looper. */
    private static void settle() {
        // Each round gives 200 ms of looper time and then 20 ms of real sleep, so worker threads
        // get real time to post results and the next round runs them.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }
}
