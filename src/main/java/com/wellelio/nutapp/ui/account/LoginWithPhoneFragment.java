/*
 * Shows a phone login screen that checks the form and starts the login itself through
 * LoginActivity, with links to choose a country code, log in by email, reset the password,
 * register and sign in with Google. initView binds the views and attaches a text watcher that
 * colours the number by its validity for the shown country code, then updateAccountInfo fills in
 * the stored country code and number. The login button runs prepareLoginHandler, which checks the
 * fields and then either opens the permission guide or calls loginHandler. updateCountryCode and
 * the watcher both read tvCountry and etPhone, so a change to either input updates the colour.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.ToastUtils;

public class LoginWithPhoneFragment extends BaseFragment implements View.OnClickListener {

    private TextView tvCountry;
    private ClearEditText etPhone;
    private EditText etPassword;
    private TextView tvLoginWithEmail, tvForgetPassword;
    private Button btLogin;
    private TextView tvRegister;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_with_phone, container, false);

        initView(view);
        updateAccountInfo();
        return view;
    }

    private void initView(View view) {
        tvCountry = view.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);
        etPhone = view.findViewById(R.id.et_phone);
        etPassword = view.findViewById(R.id.et_password);

        tvLoginWithEmail = view.findViewById(R.id.tv_login_with_email);
        tvLoginWithEmail.setOnClickListener(this);

        tvForgetPassword = view.findViewById(R.id.tv_forget_password);
        tvForgetPassword.setOnClickListener(this);

        btLogin = view.findViewById(R.id.btn_login);
        btLogin.setOnClickListener(this);

        tvRegister = view.findViewById(R.id.tv_register);
        tvRegister.setOnClickListener(this);

        // The Google entry uses GONE when Google Play is unavailable; the container and its button
        // both start the same Google login.
        view.findViewById(R.id.fl_login_with_google).setVisibility(GeneralUtil.isGooglePlayAvailable(getActivity())  ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.fl_login_with_google).setOnClickListener(this);
        view.findViewById(R.id.btn_login_with_google).setOnClickListener(this);

        // Selecting all on focus lets a prefilled number be replaced by typing over it.
        etPhone.setSelectAllOnFocus(true);
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity activity = (LoginActivity) getActivity();
                if (activity == null) {
                    return;
                }
                if (GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
                    etPhone.setTextColor(activity.getResColor(R.color.c2));
                } else {
                    etPhone.setTextColor(activity.getResColor(android.R.color.holo_red_light));
                }
            }
        });
        etPhone.setOnClickClearListener(new ClearEditText.OnClickClearListener() {
            @Override
            public void onClickClear(String inputContent) {
                LoginActivity activity = (LoginActivity) getActivity();

                if (activity == null) {
                    return;
                }
                if (!TextUtils.isEmpty(inputContent) && inputContent.equals(activity.getPhoneNumber())) {
                    activity.savePhoneNumber("", "");
                }

            }
        });
    }

    /**
     * A stored code is shown with "+" in front, so "44" shows as "+44". Without one, GeneralUtil's
     * code for the current country is shown. The number is filled in only when one is stored.
     */
    public void updateAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity == null) {
            return;
        }
        String countryCode = activity.getCountryCode();
        tvCountry.setText(TextUtils.isEmpty(countryCode) ? GeneralUtil.getCurCountryCode(activity) : "+" + countryCode);
        String phone = activity.getPhoneNumber();
        if (!TextUtils.isEmpty(phone)) {
            etPhone.setText(phone);
        }
    }

    /**
     * Sets the given text without adding "+", then checks the number again against the new code,
     * since the watcher reacts only to phone edits. The null checks allow calls before the views
     * exist.
     */
    public void updateCountryCode(String countryCode) {
        if (tvCountry != null) {
            tvCountry.setText(countryCode);
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity == null) {
            return;
        }
        int textColor = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone) ? activity.getResColor(R.color.c2) :
                activity.getResColor(android.R.color.holo_red_light);
        if (etPhone != null) {
            etPhone.setTextColor(textColor);
        }
    }


    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) getActivity();
        switch (v.getId()) {
            case R.id.btn_login: {
                prepareLoginHandler();
                break;
            }
            case R.id.tv_country: {
                if (activity != null) {
                    activity.gotoCountryCode();
                }
                break;
            }
            case R.id.tv_login_with_email: {
                if (activity != null) {
                    activity.gotoLoginEmailFragment();
                }
                break;
            }
            case R.id.tv_forget_password: {
                // Reset-password gets the shown country code text and the trimmed number, with no
                // email.
                if (activity != null && tvCountry != null && etPhone != null) {
                    activity.gotoResetPassword(tvCountry.getText().toString().trim(),
                            etPhone.getText().toString().trim(), null);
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
        }

    }

    /**
     * The checks run in order: number, then password, then the permission guide. The first failing
     * check shows its toast and stops, so an empty number shows the phone-format toast even when a
     * password is filled in. When the guide is needed, no login is sent from here.
     */
    private void prepareLoginHandler() {
        LoginActivity activity = (LoginActivity) getActivity();
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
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
     * Public, and it reads the fields again itself without the checks above. It sends the country
     * code exactly as shown, including any "+", with the trimmed number and password to
     * executeLogin under the type "mobile", and does nothing while detached.
     */
    public void loginHandler() {
        String cc = tvCountry.getText().toString().trim();
        String phone = etPhone.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            activity.executeLogin("mobile",
                    LoginRequestBody.createWithMobile(cc, phone, password));
        }

    }
}
