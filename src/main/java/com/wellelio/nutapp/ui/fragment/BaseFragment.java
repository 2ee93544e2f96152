/*
 * Base class for the app's fragments: it gives subclasses view models scoped to the fragment and a
 * login check. When the check fails, it also sends the app back to the main screen with a logout
 * action, so callers only need to skip their own work.
 */
package com.wellelio.nutapp.ui.fragment;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.viewmodel.GroupListViewModel;
import com.wellelio.nutapp.viewmodel.MemberListViewModel;
import com.wellelio.nutapp.viewmodel.MemberLocationListViewModel;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

public class BaseFragment extends Fragment {

    public BaseFragment() {
    }

    /**
     * A new provider is built on each call, but it is bound to this fragment's ViewModelStore, so
     * repeated calls return the same view-model instance while the fragment lives.
     */
    public NutListViewModel getNutListVM() {
        return new ViewModelProvider(this).get((NutListViewModel.class));
    }

    public GroupListViewModel getGroupListVM() {
        return new ViewModelProvider(this).get((GroupListViewModel.class));
    }

    public MemberListViewModel getMemberListVM() {
        return new ViewModelProvider(this).get((MemberListViewModel.class));
    }

    public MemberLocationListViewModel getMemberLocationListVM() {
        return new ViewModelProvider(this).get((MemberLocationListViewModel.class));
    }

    /**
     * Does nothing when the fragment is detached, because there is no activity to start from.
     */
    protected void gotoMainActivityAfterLogout() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent intent = new Intent(activity, MainActivity.class);
            intent.setAction("com.wellelio.action.logout");
            startActivity(intent);
        }
    }

    /**
     * The login state comes from the shared user manager; on false, navigation has already been
     * started before the value is returned.
     */
    protected boolean checkUserTokenValid() {
        boolean ok = MyUserManager.getInstance().isLogin();
        if (!ok) {
            gotoMainActivityAfterLogout();
        }
        return ok;
    }
}
