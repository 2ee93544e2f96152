/*
 * Gives the rest of the app one entry point to its local database, grouped by entity: nuts,
 * groups, members, member locations, battery and location records, silent scenes, found devices,
 * smart regions, app locations and device statuses. Each write is wrapped in a task and queued on
 * a shared background executor, so the public insert and delete methods return at once and report
 * no result. Synchronous reads run on the caller's thread and return null when no DAO is
 * available. The RX loaders run the query on the io scheduler and report to a callback on the
 * Android main thread. Each DAO is fetched from the database on first use and cached in a field.
 */
package com.wellelio.nutapp.service;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.BatteryListDBCallback;
import com.wellelio.nutapp.db.FoundDeviceListDBCallback;
import com.wellelio.nutapp.db.GroupListDBCallback;
import com.wellelio.nutapp.db.NutListDBCallback;
import com.wellelio.nutapp.db.SilentSceneListDBCallback;
import com.wellelio.nutapp.db.dao.AppLocationDao;
import com.wellelio.nutapp.db.dao.BatteryRecordDao;
import com.wellelio.nutapp.db.dao.DeviceStatusDao;
import com.wellelio.nutapp.db.dao.FoundDeviceDao;
import com.wellelio.nutapp.db.dao.GroupDao;
import com.wellelio.nutapp.db.dao.LocationRecordDao;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.dao.MemberLocationDao;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.dao.SilentSceneDao;
import com.wellelio.nutapp.db.dao.SmartRegionGPSDao;
import com.wellelio.nutapp.db.dao.SmartRegionWiFiDao;
import com.wellelio.nutapp.db.entity.AppLocation;
import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.DeviceStatus;
import com.wellelio.nutapp.db.entity.FoundDevice;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;
import com.wellelio.nutapp.db.entity.SmartRegionGPS;
import com.wellelio.nutapp.db.entity.SmartRegionWiFi;
import com.wellelio.nutapp.util.CalendarUtils;

import io.reactivex.MaybeObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DatabaseManager {
    private final NutTrackerApplication mApplication;
    /**
     * Read once from the application in the constructor and never refreshed. Every DAO getter
     * tests it for null and then returns null, so the synchronous reads give null rather than an
     * exception when no database was supplied.
     */
    private final AppDatabase mAppDatabase;
    /**
     * Not final because getExecutorService builds it lazily; every write task in this class is
     * queued on this one executor.
     */
    private ExecutorService mExecutorService;

    // DAO classes
    private NutDao nutDao;
    /**
     * Each DAO field starts null and is filled by the first call to its getter, then reused. The
     * field stays null as long as mAppDatabase is null.
     */
    private GroupDao groupDao;
    private MemberDao memberDao;
    private MemberLocationDao memberLocationDao;
    private BatteryRecordDao batteryRecordDao;
    private LocationRecordDao locationRecordDao;
    private SilentSceneDao silentSceneDao;
    private FoundDeviceDao foundDeviceDao;
    private SmartRegionGPSDao smartRegionGPSDao;
    private SmartRegionWiFiDao smartRegionWiFiDao;
    private AppLocationDao appLocationDao;
    private DeviceStatusDao deviceStatusDao;


    /**
     * Fails fast on a null application so the database lookup below can never dereference null.
     */
    public DatabaseManager(NutTrackerApplication application) {
        if (application == null) throw new IllegalArgumentException("DatabaseManager init fail, application is null.");
        mApplication = application;
        mAppDatabase = application.getDatabase();
    }

    /**
     * Created on first use with a single thread, so tasks run one at a time in the order they
     * were submitted.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }

    /**
     * Fire-and-forget: the Future returned by submit is dropped, so the caller never sees a task's
     * outcome. That is why each write task catches and prints its own exceptions.
     */
    private void submitTaskRunner(Runnable runnable) {
        getExecutorService().submit(runnable);
    }

    public AppDatabase getAppDatabase() {
        return mAppDatabase;
    }

    /**
     * Nut API
     */
    public NutDao getNutDao() {
        // The first call that finds a database asks it for the DAO and caches it; later calls
        // return the cached instance without touching the database.
        if (nutDao == null) {
            if (mAppDatabase != null) {
                nutDao = mAppDatabase.nutDao();
            }
        }
        return nutDao;
    }

    /**
     * Runs on the calling thread, not on the executor. A write queued just before may therefore
     * not be visible yet; returns null when there is no DAO.
     */
    public List<Nut> loadNuts() {
        return (getNutDao() != null) ? getNutDao().loadNuts() : null;
    }

    /**
     * Same synchronous pattern as loadNuts. A null result may come from a missing DAO, and callers
     * cannot tell that apart from whatever the DAO returns for no match.
     */
    public Nut queryNutByDeviceId(String deviceId) {
        return (getNutDao() != null) ? getNutDao().queryByDeviceId(deviceId) : null;
    }

    /**
     * Synchronous lookup by UUID on the caller's thread; null without a DAO.
     */
    public Nut queryNutByUUID(String UUID) {
        return (getNutDao() != null) ? getNutDao().queryByUUID(UUID) : null;
    }

    /**
     * Queues the insert and returns at once. A null or empty list is still queued, but the task
     * then does nothing.
     */
    public void insertNutsToDB(List<Nut> nuts) {
        insertNutsTaskRunner(nuts);
    }

    /**
     * Null is dropped here before anything is queued. A non-null nut is wrapped in a one-element
     * list so it goes through the same batch insert.
     */
    public void insertNutToDB(Nut nut) {
        if (nut != null) {
            insertNutsToDB(Collections.singletonList(nut));
        }
    }

    /**
     * The update is carried out by the DAO's insertNut. Whether an existing row is replaced
     * depends on how that method treats a conflicting key.
     */
    public void updateNutToDB(Nut nut) {
        if (nut != null) {
            updateNutsTaskRunner(nut);
        }
    }

    /**
     * This null check matters: deleteNutsTaskRunner reads a null nut as a request to clear the
     * whole table.
     */
    public void deleteNutFromDB(Nut nut) {
        if (nut != null) {
            deleteNutsTaskRunner(nut);
        }
    }

    /**
     * Null selects the delete-all branch. Because all writes share the executor, calling
     * deleteAllNuts() and then insertNutToDB(n) runs the clear first, so n survives.
     */
    public void deleteAllNuts() {
        deleteNutsTaskRunner(null);
    }

    private void insertNutsTaskRunner(final List<Nut> nuts) {
        submitTaskRunner(() -> {
            // The empty check runs inside the task on the executor thread, so even an empty call
            // costs one queued task.
            if (nuts == null || nuts.isEmpty()) return;
            try {
                // The DAO is fetched on the executor thread. If it is null, the resulting
                // NullPointerException lands in the catch below and is only printed.
                getNutDao().insertNuts(nuts);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void updateNutsTaskRunner(final Nut nut) {
        submitTaskRunner(() -> {
            if (nut == null) return;
            try {
                // The single-row insert method is used here, not insertNuts.
                getNutDao().insertNut(nut);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * One runner serves both deletes: a non-null nut removes that row, and null clears the table.
     */
    private void deleteNutsTaskRunner(final Nut nut) {
        submitTaskRunner(() -> {
            try {
                NutDao nutDao = getNutDao();
                // Only deleteAllNuts passes null, because deleteNutFromDB filters null out first.
                if (nut != null) {
                    nutDao.delete(nut);
                }
                else {
                    nutDao.deleteAll();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * The query runs on the io scheduler, and the callback is called on the Android main thread.
     * Nothing is subscribed when there is no DAO, so the callback is never called in that case.
     */
    public void loadLocalNuts(final NutListDBCallback callback) {
        NutDao nutDao = getNutDao();
        if (nutDao != null) {
            nutDao.loadNutsRX()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Nut>>() {
                        // The Disposable is not kept, so the query cannot be cancelled from here
                        // and runs to the end.
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(List<Nut> nuts) {
                            // A null callback is allowed; the result is then dropped.
                            if (callback != null) callback.onNutListLoaded(nuts);
                        }
                        @Override
                        public void onError(Throwable e) {
                            // Any query failure reaches the caller only as onDataNotAvailable; the
                            // Throwable itself is not passed on.
                            if (callback != null) callback.onDataNotAvailable();
                        }
                        // An empty Maybe completes without a value, and nothing is called. A
                        // caller waiting on the callback gets no signal in that case.
                        @Override
                        public void onComplete() {}
                    });
        }
    }

    /**
     * Same threading and callback rules as loadLocalNuts, but over the DAO's loadNeedSyncRX query;
     * that query decides which rows qualify.
     */
    public void loadNeedSyncNuts(NutListDBCallback callback) {
        NutDao nutDao = getNutDao();
        if (nutDao != null) {
            nutDao.loadNeedSyncRX()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Nut>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(List<Nut> nuts) {
                            if (callback != null) callback.onNutListLoaded(nuts);
                        }
                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) callback.onDataNotAvailable();
                        }
                        @Override
                        public void onComplete() {}
                    });
        }
    }


    /**
     * Group API
     */
    public GroupDao getGroupDao() {
        // Cached lazily in the same way as getNutDao.
        if (groupDao == null) {
            if (mAppDatabase != null) {
                groupDao = mAppDatabase.groupDao();
            }
        }
        return groupDao;
    }

    /**
     * Asynchronous. A null or empty list is ignored inside the queued task.
     */
    public void insertGroups(List<Group> groups) {
        insertGroupsTaskRunner(groups);
    }

    /**
     * Null is dropped; one group is wrapped in a single-element list.
     */
    public void insertGroup(Group group) {
        if (group != null) {
            insertGroups(Collections.singletonList(group));
        }
    }

    /**
     * Synchronous read on the caller's thread; null when there is no DAO.
     */
    public List<Group> loadGroups() {
        return (getGroupDao() != null) ? getGroupDao().loadGroups() : null;
    }

    /**
     * Null routes to the delete-all branch of deleteGroupsTaskGunner.
     */
    public void deleteAllGroups() {
        deleteGroupsTaskGunner(null);
    }

    /**
     * Same queued batch insert pattern as the nut inserts.
     */
    private void insertGroupsTaskRunner(List<Group> groups) {
        submitTaskRunner(() -> {
            if (groups == null || groups.isEmpty()) return;
            try {
                getGroupDao().insertAll(groups);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * A non-empty list deletes the rows one by one. Null and also an empty list fall into the else
     * branch, so an empty list here removes every group rather than none.
     */
    private void deleteGroupsTaskGunner(List<Group> deleteList) {
        submitTaskRunner(() -> {
            try {
                GroupDao groupDao = getGroupDao();
                if (deleteList != null && !deleteList.isEmpty()) {
                    // Each delete is a separate DAO call with no transaction around the loop in
                    // this code. If one throws, the catch ends the loop; rows deleted before it
                    // stay deleted and later ones are not touched.
                    for (Group i : deleteList) {
                        groupDao.delete(i);
                    }
                }
                else {
                    groupDao.deleteAll();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same contract as loadLocalNuts: the query runs on the io scheduler, onGroupListLoaded runs
     * on the main thread, errors become onDataNotAvailable, and an empty completion calls nothing.
     */
    public void loadLocalGroups(GroupListDBCallback callback) {
        GroupDao groupDao = getGroupDao();
        if (groupDao != null) {
            groupDao.loadGroupsRX()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<Group>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(List<Group> groups) {
                            if (callback != null) callback.onGroupListLoaded(groups);
                        }
                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) callback.onDataNotAvailable();
                        }
                        @Override
                        public void onComplete() {}
                    });
        }
    }


    /**
     * Member API
     */
    public MemberDao getMemberDao() {
        // Cached lazily like the other DAO getters.
        if (memberDao == null) {
            if (mAppDatabase != null) {
                memberDao = mAppDatabase.memberDao();
            }
        }
        return memberDao;
    }

    /**
     * Queued like the other inserts. This section has no single-member overload, so one member
     * must be wrapped in a list.
     */
    public void insertMembers(List<Member> members) {
        insertMembersTaskRunner(members);
    }

    /**
     * Synchronous; null without a DAO.
     */
    public List<Member> loadMembers() {
        return (getMemberDao() != null) ? getMemberDao().loadMembers() : null;
    }

    /**
     * Looks the member up by type, passing 1 converted to the string "1". Synchronous, and null
     * without a DAO.
     */
    public Member retrieveMyselfMember() {
        return (getMemberDao() != null) ? getMemberDao().retrieveWithType(String.valueOf(1)) : null;
    }

    /**
     * Synchronous lookup by member code on the caller's thread.
     */
    public Member retrieveMemberWithCode(String memberCode) {
        return (getMemberDao() != null) ? getMemberDao().retrieveWithCode(memberCode) : null;
    }

    /**
     * Null routes to the delete-all branch.
     */
    public void deleteAllMembers() {
        deleteMembersTaskGunner(null);
    }

    /**
     * The null or empty check happens on the executor thread.
     */
    private void insertMembersTaskRunner(List<Member> members) {
        submitTaskRunner(() -> {
            if (members == null || members.isEmpty()) return;
            try {
                getMemberDao().insertAll(members);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Same rule as the group delete: a non-empty list deletes each member, while null or an empty
     * list clears the table.
     */
    private void deleteMembersTaskGunner(List<Member> deleteList) {
        submitTaskRunner(() -> {
            try {
                MemberDao memberDao = getMemberDao();
                if (deleteList != null && !deleteList.isEmpty()) {
                    for (Member i : deleteList) {
                        memberDao.delete(i);
                    }
                }
                else {
                    memberDao.deleteAll();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * MemberLocation API
     */
    public MemberLocationDao getMemberLocationDao() {
        // Cached lazily on first use.
        if (memberLocationDao == null) {
            if (mAppDatabase != null) {
                memberLocationDao = mAppDatabase.memberLocationDao();
            }
        }
        return memberLocationDao;
    }

    /**
     * Null is dropped before queueing; otherwise this wraps the location in a one-element list.
     */
    public void insertMemberLocation(MemberLocation location) {
        if (location != null) {
            insertMemberLocations(Collections.singletonList(location));
        }
    }

    /**
     * Asynchronous insert through the shared executor.
     */
    public void insertMemberLocations(List<MemberLocation> locations) {
        insertMemberLocationTaskRunner(locations);
    }

    /**
     * The limit is handed to the DAO unchanged; that query decides how it caps or orders the rows.
     */
    public List<MemberLocation> loadMemberLocations(int limit) {
        return (getMemberLocationDao() != null) ? getMemberLocationDao().loadMemberLocations(limit) : null;
    }

    /**
     * Same as the overload above, but narrowed to one device code.
     */
    public List<MemberLocation> loadMemberLocations(String deviceCode, int limit) {
        return (getMemberLocationDao() != null) ? getMemberLocationDao().loadMemberLocations(deviceCode, limit) : null;
    }

    /**
     * Null selects the clear-all branch below.
     */
    public void deleteAllMemberLocations() {
        deleteMemberLocationTaskRunner(null);
    }

    /**
     * An empty or null list becomes a no-op task.
     */
    private void insertMemberLocationTaskRunner(List<MemberLocation> locations) {
        submitTaskRunner(() -> {
            if (locations == null || locations.isEmpty()) return;
            try {
                getMemberLocationDao().insertAll(locations);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Delete-one-by-one for a non-empty list, and clear-all for null or empty, as with members.
     */
    private void deleteMemberLocationTaskRunner(List<MemberLocation> deleteList) {
        submitTaskRunner(() -> {
            try {
                MemberLocationDao memberLocationDao = getMemberLocationDao();
                if (deleteList != null && !deleteList.isEmpty()) {
                    for (MemberLocation i : deleteList) {
                        memberLocationDao.delete(i);
                    }
                }
                else {
                    memberLocationDao.deleteAll();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * BatteryRecord API
     */
    public BatteryRecordDao getBatteryRecordDao() {
        // Cached lazily; null while there is no database.
        if (batteryRecordDao == null) {
            if (mAppDatabase != null) {
                batteryRecordDao = mAppDatabase.batteryRecordDao();
            }
        }
        return batteryRecordDao;
    }

    /**
     * Queued insert; returns before the rows are written.
     */
    public void insertBatteryRecords(List<BatteryRecord> records) {
        insertBatteryTaskRunner(records);
    }

    /**
     * Wraps one record in a singleton list, after the null check.
     */
    public void insertBatteryRecord(BatteryRecord record) {
        if (record != null) {
            insertBatteryRecords(Collections.singletonList(record));
        }
    }

    /**
     * Deletes every record of each listed device id, one DAO call per id. Unlike
     * deleteBatteryRecords, a null or empty list deletes nothing here.
     */
    public void deleteBatteryWithDeviceId(List<String> deviceIds) {
        deleteBatteryRecordWithDeviceIdTaskRunner(deviceIds);
    }

    /**
     * A null or empty list clears the whole table, because deleteBatteryRecordTaskRunner uses its
     * else branch for both.
     */
    public void deleteBatteryRecords(List<BatteryRecord> deleteList) {
        deleteBatteryRecordTaskRunner(deleteList);
    }

    /**
     * Reuses the public list method with null to reach that branch.
     */
    public void deleteAllBatteryRecords() {
        deleteBatteryRecords(null);
    }

    /**
     * Same batch insert task as the other entities.
     */
    private void insertBatteryTaskRunner(List<BatteryRecord> records) {
        submitTaskRunner(() -> {
            if (records == null || records.isEmpty()) return;
            try {
                getBatteryRecordDao().insertAll(records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    private void deleteBatteryRecordWithDeviceIdTaskRunner(List<String> deleteList) {
        submitTaskRunner(() -> {
            try {
                // No else branch, so this runner never falls back to a full clear.
                if (deleteList != null && !deleteList.isEmpty()) {
                    for (String i : deleteList) {
                        getBatteryRecordDao().deleteByDeviceId(i);
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Deletes rows individually or clears the table; the loop has the same partial-failure
     * behaviour as the group delete.
     */
    private void deleteBatteryRecordTaskRunner(List<BatteryRecord> deleteList) {
        submitTaskRunner(() -> {
            try {
                BatteryRecordDao batteryRecordDao = getBatteryRecordDao();
                if (deleteList != null && !deleteList.isEmpty()) {
                    for (BatteryRecord i : deleteList) {
                        batteryRecordDao.delete(i);
                    }
                }
                else {
                    batteryRecordDao.deleteAll();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Unlike loadLocalNuts, there is no DAO null check, so a database is required: without one,
     * this throws on the caller's thread before anything is scheduled. The device id and limit go
     * straight to the query.
     */
    public void loadLocalBatteryRecords(String deviceId, int limit, BatteryListDBCallback callback) {
        getBatteryRecordDao().loadBatteryRecordsRX(deviceId, limit)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<BatteryRecord>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onSuccess(List<BatteryRecord> batteryRecords) {
                        // Called on the main thread because of observeOn. An empty completion
                        // calls no method of the callback.
                        if (callback != null) callback.onBatteryListLoaded(batteryRecords);
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) callback.onDataNotAvailable();
                    }
                    @Override
                    public void onComplete() {}
                });
    }


    /**
     * LocationRecord API
     */
    private LocationRecordDao getLocationRecordDao() {
        // Private: record access goes only through the insert methods in this section.
        if (locationRecordDao == null) {
            if (mAppDatabase != null) {
                locationRecordDao = mAppDatabase.locationRecordDao();
            }
        }
        return locationRecordDao;
    }

    /**
     * Asynchronous insert; null or empty lists end as a no-op task.
     */
    public void insertLocationRecords(List<LocationRecord> records) {
        insertLocationRecordTaskRunner(records);
    }

    /**
     * Null is dropped before any task is queued.
     */
    public void insertLocationRecord(LocationRecord record) {
        if (record != null) {
            insertLocationRecords(Collections.singletonList(record));
        }
    }

    /**
     * The DAO is fetched on the executor thread when the task runs.
     */
    private void insertLocationRecordTaskRunner(List<LocationRecord> records) {
        submitTaskRunner(() -> {
            if (records == null || records.isEmpty()) return;
            try {
                getLocationRecordDao().insertAll(records);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * SilentScene API
     */
    private SilentSceneDao getSilentSceneDao() {
        // Private and used only by loadSilentScenes.
        if (silentSceneDao == null) {
            if (mAppDatabase != null) {
                silentSceneDao = mAppDatabase.silentSceneDao();
            }
        }
        return silentSceneDao;
    }

    /**
     * Delivers onListLoaded on the main thread. Does nothing when the DAO is null and sends no
     * callback on an empty completion.
     */
    public void loadSilentScenes(SilentSceneListDBCallback callback) {
        SilentSceneDao silentSceneDao = getSilentSceneDao();
        if (silentSceneDao != null) {
            silentSceneDao.loadSilentScenesRX()
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new MaybeObserver<List<SilentScene>>() {
                        @Override
                        public void onSubscribe(Disposable d) {}
                        @Override
                        public void onSuccess(List<SilentScene> scenes) {
                            if (callback != null) callback.onListLoaded(scenes);
                        }
                        @Override
                        public void onError(Throwable e) {
                            if (callback != null) callback.onDataNotAvailable();
                        }
                        @Override
                        public void onComplete() {}
                    });
        }
    }


    /**
     * FoundDevice API
     */
    public FoundDeviceDao getFoundDeviceDao() {
        // Cached lazily on first use.
        if (foundDeviceDao == null) {
            if (mAppDatabase != null) {
                foundDeviceDao = mAppDatabase.foundDeviceDao();
            }
        }
        return foundDeviceDao;
    }

    /**
     * Queued insert; the caller is not told whether it succeeded.
     */
    public void insertFoundDevices(List<FoundDevice> list) {
        insertFoundDeviceTaskRunner(list);
    }

    /**
     * Wraps a non-null device in a one-element list.
     */
    public void insertFoundDevice(FoundDevice device) {
        if (device != null) {
            insertFoundDevices(Collections.singletonList(device));
        }
    }

    /**
     * There is no per-device delete; this always clears the table through the queue.
     */
    public void deleteAllFoundDevices() {
        deleteFoundDeviceTaskRunner();
    }

    /**
     * The null or empty check runs inside the queued task.
     */
    private void insertFoundDeviceTaskRunner(List<FoundDevice> list) {
        submitTaskRunner(() -> {
            if (list == null || list.isEmpty()) return;
            try {
                getFoundDeviceDao().insertAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Only clears the table; a failure is printed and not reported.
     */
    private void deleteFoundDeviceTaskRunner() {
        submitTaskRunner(() -> {
            try {
                getFoundDeviceDao().deleteAll();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Has no DAO null check, so a database is required. Otherwise it follows the threading and
     * callback rules of the other RX loaders.
     */
    public void loadLocalFoundDevices(FoundDeviceListDBCallback callback) {
        getFoundDeviceDao().loadFoundDevicesRX()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MaybeObserver<List<FoundDevice>>() {
                    @Override
                    public void onSubscribe(Disposable d) {}
                    @Override
                    public void onSuccess(List<FoundDevice> devices) {
                        if (callback != null) callback.onFoundDeviceListLoaded(devices);
                    }
                    @Override
                    public void onError(Throwable e) {
                        if (callback != null) callback.onDataNotAvailable();
                    }
                    @Override
                    public void onComplete() {}
                });
    }


    /**
     * SmartRegion API
     */
    public SmartRegionGPSDao getSmartRegionGPSDao() {
        // Cached lazily like the other getters.
        if (smartRegionGPSDao == null) {
            if (mAppDatabase != null) {
                smartRegionGPSDao = mAppDatabase.smartRegionGPSDao();
            }
        }
        return smartRegionGPSDao;
    }

    /**
     * The single-region overload below passes Collections.singletonList, whose List type resolves
     * to this overload.
     */
    public void insertSmartRegionGPS(List<SmartRegionGPS> list) {
        insertSmartRegionGPSTaskRunner(list);
    }

    /**
     * Null is dropped; otherwise this delegates to the list overload.
     */
    public void insertSmartRegionGPS(SmartRegionGPS region) {
        if (region != null) {
            insertSmartRegionGPS(Collections.singletonList(region));
        }
    }

    /**
     * Synchronous on the caller's thread; null without a DAO.
     */
    public List<SmartRegionGPS> loadSmartRegionGPS() {
        return (getSmartRegionGPSDao() != null) ? getSmartRegionGPSDao().loadSmartRegion() : null;
    }

    /**
     * Queued batch insert; a null or empty list does nothing.
     */
    private void insertSmartRegionGPSTaskRunner(List<SmartRegionGPS> list) {
        submitTaskRunner(() -> {
            if (list == null || list.isEmpty()) return;
            try {
                getSmartRegionGPSDao().insertAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    /**
     * Cached lazily; null while there is no database.
     */
    public SmartRegionWiFiDao getSmartRegionWiFiDao() {
        if (smartRegionWiFiDao == null) {
            if (mAppDatabase != null) {
                smartRegionWiFiDao = mAppDatabase.smartRegionWiFiDao();
            }
        }
        return smartRegionWiFiDao;
    }

    /**
     * List overload, reached by the single-region method below.
     */
    public void insertSmartRegionWiFi(List<SmartRegionWiFi> list) {
        insertSmartRegionWiFiTaskRunner(list);
    }

    /**
     * Null is dropped before wrapping.
     */
    public void insertSmartRegionWiFi(SmartRegionWiFi region) {
        if (region != null) {
            insertSmartRegionWiFi(Collections.singletonList(region));
        }
    }

    /**
     * Synchronous read; null when there is no DAO.
     */
    public List<SmartRegionWiFi> loadSmartRegionWiFi() {
        return (getSmartRegionWiFiDao() != null) ? getSmartRegionWiFiDao().loadSmartRegion() : null;
    }

    /**
     * The same queued insert shape as the GPS regions.
     */
    private void insertSmartRegionWiFiTaskRunner(List<SmartRegionWiFi> list) {
        submitTaskRunner(() -> {
            if (list == null || list.isEmpty()) return;
            try {
                getSmartRegionWiFiDao().insertAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * AppLocation API
     */
    public AppLocationDao getAppLocationDao() {
        // Cached on first use.
        if (appLocationDao == null) {
            if (mAppDatabase != null) {
                appLocationDao = mAppDatabase.appLocationDao();
            }
        }
        return appLocationDao;
    }

    /**
     * The single-location overload below wraps its argument and lands here.
     */
    public void insertAppLocation(List<AppLocation> list) {
        insertAppLocationTaskRunner(list);
    }

    /**
     * Null check first, then delegation to the list overload.
     */
    public void insertAppLocation(AppLocation location) {
        if (location != null) {
            insertAppLocation(Collections.singletonList(location));
        }
    }

    /**
     * Runs on the executor; an empty list ends the task at once.
     */
    private void insertAppLocationTaskRunner(List<AppLocation> list) {
        submitTaskRunner(() -> {
            if (list == null || list.isEmpty()) return;
            try {
                getAppLocationDao().insertAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }


    /**
     * DeviceStatus API
     */
    public DeviceStatusDao getDeviceStatusDao() {
        // Cached lazily; stays null without a database.
        if (deviceStatusDao == null) {
            if (mAppDatabase != null) {
                deviceStatusDao = mAppDatabase.deviceStatusDao();
            }
        }
        return deviceStatusDao;
    }

    /**
     * Goes straight to the task runner with a one-element list; there is no public list insert for
     * statuses.
     */
    public void insertDeviceStatus(DeviceStatus status) {
        if (status != null) {
            insertDeviceStatusTaskRunner(Collections.singletonList(status));
        }
    }

    /**
     * Synchronous on the caller's thread, with no DAO null check. When nothing is stored for the
     * id, it returns a new status that is not saved instead of null. For id "A", the result has
     * deviceId "A", createTime from CalendarUtils.getTimestamp() and other fields at their
     * defaults. It reaches the table only when passed to insertDeviceStatus.
     */
    public DeviceStatus retrieveDeviceStatus(String deviceId) {
        DeviceStatus status = getDeviceStatusDao().retrieveWithDeviceId(deviceId);
        if (status == null) {
            status = new DeviceStatus();
            status.deviceId = deviceId;
            status.createTime = CalendarUtils.getTimestamp();
        }
        return status;
    }

    /**
     * Same queued batch insert as the other entities; failures are printed only.
     */
    private void insertDeviceStatusTaskRunner(List<DeviceStatus> list) {
        submitTaskRunner(() -> {
            if (list == null || list.isEmpty()) return;
            try {
                getDeviceStatusDao().insertAll(list);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

}
