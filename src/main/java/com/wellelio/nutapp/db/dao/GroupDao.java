package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.Group;

import io.reactivex.Maybe;

import java.util.List;

/**
 * Member groups. loadGroupsRX and loadGroupsLD are the deferred and observable forms of
 * loadGroups.
 */
public interface GroupDao {
    void insertAll(List<Group> groups);

    List<Group> loadGroups();

    Maybe<List<Group>> loadGroupsRX();

    LiveData<List<Group>> loadGroupsLD();

    void delete(Group group);

    void deleteAll();
}
