/*
 * Gives view models LiveData for nuts, groups, members, member locations, battery records,
 * location records and silent scenes by passing each load straight to the matching DAO on the
 * AppDatabase it holds. A single static instance is created on the first getInstance call and
 * returned by every later call.
 */
package com.wellelio.nutapp.db;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.BatteryRecord;
import com.wellelio.nutapp.db.entity.Group;
import com.wellelio.nutapp.db.entity.LocationRecord;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.db.entity.MemberLocation;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.SilentScene;

import java.util.List;

/**
 * The view models' single source of observable data. Each load hands on the DAO's LiveData, which
 * re-runs its query whenever its table changes.
 */
public class DataRepository {

    /**
     * volatile makes the double-checked locking in getInstance work: without it another thread
     * could see a non-null reference before the constructor has finished writing mDatabase.
     */
    private static volatile DataRepository sInstance;

    private final AppDatabase mDatabase;

    private DataRepository(final AppDatabase database) {
        mDatabase = database;
    }

    /**
     * Only the database from the first call that creates the instance is used; later calls return
     * that instance and ignore their argument. The outer null check skips the lock once the
     * instance exists, and the inner one stops two threads that both saw null from each building
     * an instance.
     */
    public static DataRepository getInstance(final AppDatabase database) {
        if (sInstance == null) {
            synchronized (DataRepository.class) {
                if (sInstance == null) {
                    sInstance = new DataRepository(database);
                }
            }
        }
        return sInstance;
    }

    public LiveData<List<Nut>> loadNuts() {
        return mDatabase.nutDao().loadNutsLD();
    }

    public LiveData<Nut> loadNut(final String deviceId) {
        return mDatabase.nutDao().loadNut(deviceId);
    }

    public LiveData<List<Group>> loadGroups() {
        return mDatabase.groupDao().loadGroupsLD();
    }

    public LiveData<List<Member>> loadMembers() {
        return mDatabase.memberDao().loadMembersLD();
    }

    /**
     * MemberDao_Impl.loadMember matches this value against the code column.
     */
    public LiveData<Member> loadMember(final String memberCode) {
        return mDatabase.memberDao().loadMember(memberCode);
    }

    public LiveData<List<MemberLocation>> loadMemberLocations(final int limit) {
        return mDatabase.memberLocationDao().loadMemberLocationsLD(limit);
    }

    public LiveData<List<MemberLocation>> loadMemberLocations(final String deviceCode, final int limit) {
        return mDatabase.memberLocationDao().loadMemberLocationsLD(deviceCode, limit);
    }

    public LiveData<List<BatteryRecord>> loadBatteryRecord(final String deviceId) {
        return mDatabase.batteryRecordDao().loadBatteryRecords(deviceId);
    }

    public LiveData<List<LocationRecord>> loadLocationRecords() {
        return mDatabase.locationRecordDao().loadLocationRecords();
    }

    public LiveData<List<LocationRecord>> loadLocationRecords(final String deviceId, final int limit) {
        return mDatabase.locationRecordDao().loadLocationRecords(deviceId, limit);
    }

    public LiveData<List<SilentScene>> loadSilentScene() {
        return mDatabase.silentSceneDao().loadSilentScenesLD();
    }
}
