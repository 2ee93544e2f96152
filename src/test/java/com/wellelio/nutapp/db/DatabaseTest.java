/*
 * Writes entities through DatabaseManager or a view model, then reads them back through the
 * repository's LiveData, a DAO query or a DatabaseManager callback, and checks filtering,
 * ordering, limits, joined relations and deletion. Every read after a write goes through await,
 * because the test never assumes the write has landed by the next line. await idles the
 * Robolectric main looper, where LiveData delivers to its observers, and polls until the check
 * accepts a non-null value or about five seconds pass. setUp gives each test a new DatabaseManager
 * over the application, and the repository comes from the application itself.
 */
package com.wellelio.nutapp.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationFinder;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberDevice;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.db.entity.SilentGPSRegion;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SilentWiFiRegion;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.entity.Silence;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.viewmodel.SilentSceneListViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The local data the screens show, written through DatabaseManager and the view models and read
 * back through DataRepository's LiveData, as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    private NutTrackerApplication mApp;
    private DatabaseManager mManager;
    private DataRepository mRepository;

    @Before
    public void setUp() {
        // The cast holds only because this class keeps the default test application, unlike the
        // MQTT and scan tests, which set @Config(application = Application.class).
        mApp = (NutTrackerApplication) RuntimeEnvironment.getApplication();
        mManager = new DatabaseManager(mApp);
        mRepository = mApp.getRepository();
    }

    /** Waits, running the main looper, for a value that the check accepts. */
    private static <T> T await(Callable<T> read, Check<T> check) throws Exception {
        // 500 rounds with a 10 ms sleep give roughly five seconds. A null read or a value the
        // check rejects simply starts another round.
        for (int i = 0; i < 500; i++) {
            // Runs what has been posted to the main looper, such as LiveData dispatches. Without
            // this, a value that only arrives on the main thread would never change while the test
            // thread waits.
            shadowOf(Looper.getMainLooper()).idle();
            T value = read.call();
            // null is never passed to the check. So a check such as l -> true means "any loaded
            // value", not "anything at all".
            if (value != null && check.ok(value)) {
                return value;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below it is never reached and only satisfies Java's rule that
        // a value be returned. The message reads the value once more to show what was last seen.
        fail("no expected value, last: " + read.call());
        return null;
    }

    /**
     * observeForever makes the LiveData active without a lifecycle owner, and each emission
     * overwrites latest. The polling loop then judges only the most recent emission.
     */
    private static <T> T await(LiveData<T> liveData, Check<T> check) throws Exception {
        AtomicReference<T> latest = new AtomicReference<>();
        Observer<T> observer = latest::set;
        liveData.observeForever(observer);
        try {
            return await(latest::get, check);
        } finally {
            // Removing the observer in finally stops one wait's observer from outliving it, even
            // when the wait fails.
            liveData.removeObserver(observer);
        }
    }

    /**
     * Decides whether a polled value is the one the test is waiting for. await calls it only with
     * non-null values.
     */
    private interface Check<T> {
        boolean ok(T value);
    }

    /**
     * syncState decides whether the tracker list shows the row: the next test expects a
     * SYNC_STATE_DELETE row to stay hidden.
     */
    private static Nut nut(String deviceId, int syncState) {
        Nut nut = new Nut();
        nut.bleDeviceId = deviceId;
        nut.name = "nut " + deviceId;
        nut.syncServerState = syncState;
        return nut;
    }

    @Test
    public void trackersShowInTheListUntilDeleted() throws Exception {
        Nut mine = nut("1001", Nut.SYNC_STATE_SUCCESS);
        ShareUserInfo user = new ShareUserInfo();
        user.uuid = "u1";
        user.name = "Ann";
        mine.addSharedUser(user);
        // Two rows go in but only "1001" may show, so the wait below is for size 1, not 2.
        mManager.insertNutsToDB(Arrays.asList(mine, nut("1002", Nut.SYNC_STATE_DELETE)));

        List<Nut> nuts = await(mRepository.loadNuts(), l -> l.size() == 1);
        assertEquals("1001", nuts.get(0).bleDeviceId);
        // The shared user added before insertion comes back with the tracker, so sharedUsers is
        // stored with it.
        assertEquals("Ann", nuts.get(0).sharedUsers.get(0).name);
        Nut one = await(mRepository.loadNut("1001"), n -> true);
        assertEquals("nut 1001", one.name);
        // No position record was ever set, and none is invented on load.
        assertEquals(null, one.positionRecord);

        // Deletes through the object read back, and the list then has to empty.
        mManager.deleteNutFromDB(one);
        await(mRepository.loadNuts(), List::isEmpty);
    }

    @Test
    public void batteryRecordsPerDeviceNewestFirst() throws Exception {
        List<BatteryRecord> records = new ArrayList<>();
        // Times are inserted out of order (1, 3, 2), so newest-first cannot come from insertion
        // order. Time 3 has level 70, time 2 has 80 and time 1 has 90, giving 70, 80, 90.
        long[][] rows = {{1, 90}, {3, 70}, {2, 80}};
        for (long[] row : rows) {
            records.add(battery("A", row[0], (int) row[1]));
        }
        // Device B's record must not appear in A's list.
        records.add(battery("B", 4, 10));
        mManager.insertBatteryRecords(records);

        List<BatteryRecord> shown = await(mRepository.loadBatteryRecord("A"), l -> l.size() == 3);
        assertEquals(Arrays.asList(70, 80, 90), levels(shown));

        AtomicReference<List<BatteryRecord>> loaded = new AtomicReference<>();
        // With limit 2 the callback gets A's two newest rows: time 3 (70) and time 2 (80).
        mManager.loadLocalBatteryRecords("A", 2, new BatteryListDBCallback() {
            @Override
            public void onBatteryListLoaded(List<BatteryRecord> list) {
                loaded.set(list);
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
        // The reference stays null until the callback sets it, so l -> true waits for the load.
        assertEquals(Arrays.asList(70, 80), levels(await(loaded::get, l -> true)));

        // Deleting by the id list ["A"] leaves B's single record in place, as the last assert
        // checks.
        mManager.deleteBatteryWithDeviceId(Arrays.asList("A"));
        await(mRepository.loadBatteryRecord("A"), List::isEmpty);
        assertEquals(1, await(mRepository.loadBatteryRecord("B"), l -> true).size());
    }

    private static BatteryRecord battery(String deviceId, long time, int level) {
        BatteryRecord record = new BatteryRecord();
        record.deviceId = deviceId;
        record.createTime = time;
        record.batteryLevel = level;
        return record;
    }

    private static List<Integer> levels(List<BatteryRecord> records) {
        List<Integer> levels = new ArrayList<>();
        for (BatteryRecord record : records) {
            levels.add(record.batteryLevel);
        }
        return levels;
    }

    @Test
    public void locationRecordsPerDeviceNewestFirstUpToTheLimit() throws Exception {
        List<LocationRecord> records = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            LocationRecord record = new LocationRecord();
            record.deviceId = "A";
            record.createTime = i;
            record.latitude = 30 + i;
            record.type = LocationRecord.TYPE_DISCONNECT;
            records.add(record);
        }
        // Index 2 is the record with createTime 3. Only that record gets a finder.
        records.get(2).finder = new LocationFinder();
        records.get(2).finder.uuid = "finder";
        LocationRecord other = new LocationRecord();
        other.deviceId = "B";
        other.createTime = 9;
        records.add(other);
        mManager.insertLocationRecords(records);

        // Limit 2 on device A gives times 3 then 2. The finder comes back joined only on time 3.
        List<LocationRecord> shown = await(mRepository.loadLocationRecords("A", 2), l -> l.size() == 2);
        assertEquals(3, shown.get(0).createTime);
        assertEquals("finder", shown.get(0).finder.uuid);
        assertEquals(2, shown.get(1).createTime);
        assertEquals(null, shown.get(1).finder);
        // The loader without arguments returns every device's rows: A's three plus B's one gives
        // 4.
        assertEquals(4, await(mRepository.loadLocationRecords(), l -> l.size() == 4).size());
    }

    @Test
    public void deviceStatusUpdatesKeepOneRowPerDevice() throws Exception {
        // For a device with no stored row, a new object carrying the device id and id 0 comes
        // back, not null.
        DeviceStatus status = mManager.retrieveDeviceStatus("A");
        assertEquals("A", status.deviceId);
        assertEquals(0, status.getId());
        status.scannedTime = 100;
        mManager.insertDeviceStatus(status);
        // A non-zero id shows the row has been stored and an id assigned.
        DeviceStatus saved = await(() -> mManager.retrieveDeviceStatus("A"), s -> s.getId() != 0);
        assertEquals(100, saved.scannedTime);

        saved.connectedTime = 200;
        // The object now carries its stored id, so this second insert must replace that row. Hence
        // scannedTime stays 100 and the id stays the same.
        mManager.insertDeviceStatus(saved);
        DeviceStatus updated = await(() -> mManager.retrieveDeviceStatus("A"), s -> s.connectedTime == 200);
        assertEquals(100, updated.scannedTime);
        assertEquals(saved.getId(), updated.getId());
        // Storing A's status created no row for B.
        assertEquals(0, mManager.retrieveDeviceStatus("B").getId());
    }

    @Test
    public void silentScenesKeepTheirRegionsAndPeriods() throws Exception {
        // Scenes are written and observed through the view model, the path the scene screens use.
        SilentSceneListViewModel viewModel = new SilentSceneListViewModel(mApp, mRepository);
        SilentScene scene = new SilentScene();
        scene.uuid = "s1";
        scene.silentOpen = 1;
        scene.silentGPSRegion = new SilentGPSRegion();
        scene.silentGPSRegion.name = "Home";
        scene.silentGPSRegion.latitude = 31.2;
        scene.silentGPSRegion.longitude = 121.5;
        scene.silentGPSRegion.radius = 50;
        SilentWiFiRegion wifi = new SilentWiFiRegion();
        wifi.name = "Office";
        wifi.ssid = "office-ap";
        scene.silentWiFiRegions.add(wifi);
        Silence night = new Silence();
        night.name = "Night";
        // Times are seconds of the day, and this period runs across midnight, from 22:00 (79200)
        // to 07:00 (25200).
        night.startTime = 22 * 3600;
        night.endTime = 7 * 3600;
        scene.silentPeriods.add(night);
        viewModel.updateScene(scene);

        SilentScene shown = await(viewModel.getObservableSilentScenes(), l -> l.size() == 1).get(0);
        // silentOpen = 1 reads back as enabled.
        assertTrue(shown.isEnabled());
        // The scene has no name of its own set, and getSceneName returns the GPS region's name
        // "Home".
        assertEquals("Home", shown.getSceneName());
        assertEquals(50, shown.silentGPSRegion.radius);
        assertEquals("office-ap", shown.silentWiFiRegions.get(0).ssid);
        assertEquals(7 * 3600, shown.silentPeriods.get(0).endTime);

        AtomicReference<List<SilentScene>> loaded = new AtomicReference<>();
        // The same row, read through DatabaseManager's callback path instead of LiveData.
        mManager.loadSilentScenes(new SilentSceneListDBCallback() {
            @Override
            public void onListLoaded(List<SilentScene> scenes) {
                loaded.set(scenes);
            }

            @Override
            public void onDataNotAvailable() {
            }
        });
        assertEquals("s1", await(loaded::get, l -> true).get(0).uuid);

        // Deletes the instance that was read back, and the observed list must then empty.
        viewModel.deleteScene(shown);
        await(viewModel.getObservableSilentScenes(), List::isEmpty);
    }

    @Test
    public void groupsAndMembersShowWithTheirDevice() throws Exception {
        Group group = new Group();
        group.groupCode = "g1";
        mManager.insertGroups(Arrays.asList(group));
        assertEquals("g1", await(mRepository.loadGroups(), l -> l.size() == 1).get(0).groupCode);

        Member me = new Member();
        me.memberCode = "m1";
        // type is stored as the decimal string of the member type constant.
        me.type = String.valueOf(Member.MEMBER_TYPE_MYSELF);
        me.deviceStatus = new MemberDevice();
        me.deviceStatus.deviceCode = "phone-1";
        me.deviceStatus.locationEnable = MemberDevice.LOCATION_PERMISSION_ENABLE;
        Member other = new Member();
        other.memberCode = "m2";
        other.type = String.valueOf(Member.MEMBER_TYPE_NORMAL);
        mManager.insertMembers(Arrays.asList(me, other));

        // Waits until both members are loaded before the direct retrieve calls, so the insert has
        // landed by then.
        await(mRepository.loadMembers(), l -> l.size() == 2);
        // Found by its MYSELF type, with its MemberDevice joined, so the device code and location
        // permission come back.
        Member myself = mManager.retrieveMyselfMember();
        assertEquals("phone-1", myself.getDeviceCode());
        assertTrue(myself.isEnableDeviceLocation());
        // A member inserted without a MemberDevice reads back with a null deviceStatus.
        assertEquals(null, mManager.retrieveMemberWithCode("m2").deviceStatus);
        assertEquals("m2", await(mRepository.loadMember("m2"), m -> true).memberCode);
    }

    @Test
    public void smartRegionPercentsPutTheMostFrequentWiFiFirst() throws Exception {
        // Four connect records: home three times and office once, so the expected shares are 3/4 =
        // 75 and 1/4 = 25.
        for (String ssid : new String[]{"office", "home", "home", "home"}) {
            mManager.insertSmartRegionWiFi(new SmartRegionWiFi(SmartRegionWiFi.TYPE_CONNECT, "", ssid));
        }
        // Waiting for count 3 on the first row makes sure all four inserts have landed before the
        // percents are checked.
        List<PercentResult> percents = await(() -> mManager.getSmartRegionWiFiDao().retrievePercent(),
                l -> l.size() == 2 && l.get(0).count == 3);
        assertEquals("home", percents.get(0).field);
        assertEquals(75, percents.get(0).percent);
        assertEquals(25, percents.get(1).percent);
    }

    @Test
    public void latestAppLocationIsTheNewest() throws Exception {
        AppLocation older = new AppLocation();
        older.uuid = "old";
        older.createTime = 1;
        AppLocation newer = new AppLocation();
        newer.uuid = "new";
        newer.createTime = 2;
        // The newer row is inserted first, so "latest" has to come from createTime, not from
        // insertion order.
        mManager.insertAppLocation(Arrays.asList(newer, older));
        AppLocation latest = await(() -> mManager.getAppLocationDao().retrieveLatest(), l -> true);
        assertEquals("new", latest.uuid);
        // The returned row carries the id given when it was stored, not 0.
        assertNotEquals(0, latest.getId());
    }
}
