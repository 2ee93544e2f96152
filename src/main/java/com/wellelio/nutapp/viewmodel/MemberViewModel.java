/*
 * Observes one member by its code and writes changes to that member. The LiveData is taken from
 * the repository in the constructor. Updates run on the base class's single-thread executor, so
 * the observed value reflects a write only after the task has run and the database has emitted.
 * The Factory supplies the constructor's extra arguments.
 */
package com.wellelio.nutapp.viewmodel;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.db.DataRepository;
import com.wellelio.nutapp.db.entity.Member;

public class MemberViewModel extends BaseAndroidViewModel {

    private final String mMemberCode;

    private LiveData<Member> mObservableMember;

    public MemberViewModel(Application application, DataRepository repository, final String memberCode) {
        super(application);
        mMemberCode = memberCode;
        mObservableMember = repository.loadMember(mMemberCode);
    }

    public void updateMember(final Member member) {
        // A null member is dropped without queuing a task.
        if (member == null) {
            return;
        }
        submitTaskRunner(() -> {
            try {
                // The update goes through the DAO's insertMember. The result is not returned, and
                // failures are only printed below.
                getAppDatabase().memberDao().insertMember(member);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }

    public LiveData<Member> getObservableMember() {
        return mObservableMember;
    }

    public static class Factory extends ViewModelProvider.NewInstanceFactory {
        @NonNull
        private final Application mApplication;

        private final String mMemberCode;

        private final DataRepository mRepository;

        public Factory(@NonNull Application application, String memberCode) {
            mApplication = application;
            mMemberCode = memberCode;
            // The cast requires a NutTrackerApplication.
            mRepository = ((NutTrackerApplication) application).getRepository();
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new MemberViewModel(mApplication, mRepository, mMemberCode);
        }
    }
}
