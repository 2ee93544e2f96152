/*
 * Declares storage operations for Member entries: blocking and LiveData reads, single-member
 * lookups by type or by code, and insert and delete variants.
 */
package com.wellelio.nutapp.db.dao;

import androidx.lifecycle.LiveData;

import com.wellelio.nutapp.db.entity.Member;

import java.util.List;

public interface MemberDao {
    int getRowCount();

    void insertMember(Member member);

    void insertAll(List<Member> members);

    List<Member> loadMembers();

    LiveData<List<Member>> loadMembersLD();

    LiveData<Member> loadMember(String memberType);

    Member retrieveWithType(String memberType);

    Member retrieveWithCode(String memberCode);

    void delete(Member member);

    void deleteAll();
}
