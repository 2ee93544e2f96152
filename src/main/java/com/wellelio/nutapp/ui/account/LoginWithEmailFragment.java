/*
 * Shows an email login screen that checks the form and starts the login itself through
 * LoginActivity, with links to reset the password, register, log in by phone and sign in with
 * Google. onCreateView binds the views in initView and then fills in the email stored in the
 * activity. The login button runs prepareLoginHandler, which checks the fields and then either
 * opens the permission guide or calls loginHandler to send the request. Every other tap is
 * forwarded to the activity, with nothing done while the fragment is detached.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class LoginWithEmailFragment extends BaseFragment implements View.OnClickListener {
    private EditText etEmail, etPassword;
    private TextView tvForgetPassword;
    private Button btnLogin;

    private TextView tvRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_email, container, false);

        initView(view);

        updateAccountInfo();
        return view;
    }


    private TextView tvLoginWithPhone;

    private void initView(View view) {
        etEmail = view.findViewById(R.id.et_email);

        etPassword = view.findViewById(R.id.et_password);

        tvForgetPassword = view.findViewById(R.id.tv_forget_password);
        tvForgetPassword.setOnClickListener(this);

        tvLoginWithPhone = view.findViewById(R.id.tv_login_with_phone);
        // Shown and clickable only when phone accounts are enabled; INVISIBLE keeps the link's
        // space in the layout.
        if (TargetUtils.isEnablePhoneAccount(getActivity())) {
            tvLoginWithPhone.setVisibility(View.VISIBLE);
            tvLoginWithPhone.setOnClickListener(this);
        } else {
            tvLoginWithPhone.setVisibility(View.INVISIBLE);
        }

        btnLogin = view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);

        tvRegister = view.findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(this);

        // The Google entry uses GONE, so it takes no space when Google Play is unavailable. Both
        // the container and its inner button start the same Google login.
        view.findViewById(R.id.fl_login_with_google).setVisibility(GeneralUtil.isGooglePlayAvailable(getActivity())  ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.fl_login_with_google).setOnClickListener(this);
        view.findViewById(R.id.btn_login_with_google).setOnClickListener(this);
    }

    /**
     * An empty stored email leaves the field unchanged; a missing activity returns early.
     */
    public void updateAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity == null) {
            return;
        }

        String email = activity.getEmail();
        if (!TextUtils.isEmpty(email)) {
            etEmail.setText(email);
        }
    }

    @Override
    public void onClick(View view) {
        LoginActivity activity = (LoginActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_login: {
                prepareLoginHandler();
                break;
            }
            case R.id.tv_forget_password: {
                if (activity != null && etEmail != null) {
                    // Reset-password gets only the trimmed email, with no country code or number.
                    activity.gotoResetPassword(null, null,
                            etEmail.getText().toString().trim());
                }
                break;
            }
            case R.id.tv_register: {
                if (activity != null) {
                    activity.gotoRegister();
                }
                break;
            }
            case R.id.btn_login_with_google:
            case R.id.fl_login_with_google: {
                if (activity != null) {
                    activity.loginWithGoogle();
                }
                break;
            }
            case R.id.tv_login_with_phone:{
                if (activity != null) {
                    activity.gotoLoginPhoneFragment();
                }
                break;
            }
        }
    }

    /**
     * The checks run in order: email, then password, then the permission guide. The first failing
     * check shows its toast and stops. When the guide is needed, no login is sent from here.
     */
    private void prepareLoginHandler() {
        LoginActivity activity = (LoginActivity) getActivity();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();

        if (TextUtils.isEmpty(email) || !PatternUtils.isMail(email)) {
            ToastUtils.show(activity, R.string.toast_email_error);
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtils.showWarn(activity, R.string.login_empty_pwd);
            return;
        }
        if (GeneralUtil.isNeedShowPermissionGuideActivity(activity)) {
            if (activity != null) {
                activity.gotoPermissionGuide();
            }
        } else {
            loginHandler();
        }
    }

    /**
     * Public, and it reads both fields again itself and runs none of the checks in
     * prepareLoginHandler. It sends the trimmed email and password to executeLogin under the type
     * "email", and does nothing while detached.
     */
    public void loginHandler() {
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.executeLogin("email",
                    LoginRequestBody.createWithEmail(email, password));
        }

    }
}
