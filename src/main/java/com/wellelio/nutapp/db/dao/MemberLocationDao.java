/*
 * Declares storage operations for MemberLocation entries. Each read takes a row limit and
 * optionally a member code, and comes in both a blocking form and a LiveData form, alongside
 * insert and delete methods.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.MemberLocation;

import java.util.List;

public interface MemberLocationDao {

    void insert(MemberLocation memberLocation);

    void insertAll(List<MemberLocation> memberLocations);

    LiveData<List<MemberLocation>> loadMemberLocationsLD(int limit);

    List<MemberLocation> loadMemberLocations(int limit);

    List<MemberLocation> loadMemberLocations(String memberCode, int limit);

    LiveData<List<MemberLocation>> loadMemberLocationsLD(String memberCode, int limit);

    void delete(MemberLocation memberLocation);

    void deleteAll();
}
