/*
 * Presents the full member list and accepts new members. The single-member method wraps its
 * argument in a one-element list and reuses the batch path, so both share the same checks and the
 * same executor.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.entity.Member;

import java.util.Collections;
import java.util.List;

public class MemberListViewModel extends BaseAndroidViewModel {

    private final MediatorLiveData<List<Member>> mObservableMembers;

    public MemberListViewModel(Application application) {
        super(application);

        mObservableMembers = new MediatorLiveData<>();

        // An explicit null makes the observers' first value null until the repository's list
        // arrives.
        mObservableMembers.setValue(null);

        final LiveData<List<Member>> members
                = ((NutTrackerApplication) application).getRepository().loadMembers();

        mObservableMembers.addSource(members, mObservableMembers::setValue);
    }

    public void insertMembers(final List<Member> members) {
        // Null or empty input returns without queuing work.
        if (members == null || members.isEmpty()) {
            return;
        }
        submitTaskRunner(()-> {
            try {
                getAppDatabase().memberDao().insertAll(members);
            } catch (Exception e) {
                // A failed batch is only printed.
                e.printStackTrace();
            }
        });

    }

    public void insertMember(Member member) {
        if (member == null) {
            return;
        }
        insertMembers(Collections.singletonList(member));
    }

    public LiveData<List<Member>> getMembers() {
        return mObservableMembers;
    }

}
