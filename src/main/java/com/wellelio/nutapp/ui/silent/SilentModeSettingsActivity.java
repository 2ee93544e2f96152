package com.wellelio.nutapp.ui.silent;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.SilentModePeriodFragment;
import com.wellelio.nutapp.ui.fragment.SilentModeWifiFragment;

/**
 * Silent mode: the silent periods and the silent Wi-Fi networks, one fragment each.
 */
public class SilentModeSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_silent_mode_settings);
        setDefaultTitle(R.string.silent_mode_setting_title);

        if (savedInstanceState == null) {
            getFragmentMgr().beginTransaction()
                    .add(R.id.fl_silent_period, new SilentModePeriodFragment())
                    .add(R.id.fl_silent_wifi, new SilentModeWifiFragment())
                    .commit();
        }
    }

    /**
     * The fragments start their screens through this activity, so the results are handed on to
     * them: requests 1 and 2 are the period fragment's, 3 the Wi-Fi fragment's.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getFragmentMgr().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void updateOrSyncUser(User user) {
        updateOrSyncUser(this, user);
    }

    /**
     * Saves the user here, then sends its settings (silent periods and Wi-Fi) to the server.
     */
    static void updateOrSyncUser(FragmentActivity activity, User user) {
        MyUserManager.getInstance().updateUser(user);
        AppRetrofit.getAccountApi().modifyProfile(ModifyUserRequestBody.createModifyUserRequestBody(user))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                    }

                    @Override
                    public void onError(ApiError error) {
                        HandleErrorHelper.showApiErrorMsg(activity, error.errorCode, error.errorMsg);
                    }
                });
    }
}
