package com.wellelio.nutapp.ui.account;

import android.os.Bundle;

import com.wellelio.nutapp.R;

/**
 * 设置密码
 * Opened by HandleErrorHelper.showSettingPassword for an account without a password: the phone
 * reset form of LoginActivity, which sets the password through the reset endpoints and closes.
 */
public class ResetPasswordActivity extends LoginActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setDefaultTitle(R.string.dtitle_setting_passwd);
    }

    @Override
    protected void showFirstFragment() {
        gotoResetPassword(null, null, null);
    }

    @Override
    protected void onResetPassword() {
        finish();
    }
}
