/*
 * Runs the email registration form hosted by LoginActivity. It reads the email and password,
 * validates them and requires the privacy box to be ticked, then either sends the user to a
 * permission guide or starts the request. registerHandler builds an email RegisterRequestBody,
 * gets the register Observable from the auth API and hands it, with the "email" type, to
 * LoginActivity.executeRegister. The phone-registration link appears only when phone accounts are
 * enabled; other links open the privacy agreement, the terms of use and the phone form through the
 * activity.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

public class RegisterWithEmailFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Whether the password is shown in plain text; it starts masked and flips on each eye-icon
     * click.
     */
    private boolean isVisiblePassword = false;

    private EditText etEmail;
    private EditText etPassword;
    private ImageView ivVisiblePassword;
    private TextView tvRegisterWithPhone;

    private Button btRegister;
    private CheckBox cbCheckPrivacy;

    private String mEmail;
    private String mPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_with_email, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        etEmail = rootView.findViewById(R.id.et_email);

        etPassword = rootView.findViewById(R.id.et_password);
        ivVisiblePassword = rootView.findViewById(R.id.iv_visible_password);
        ivVisiblePassword.setVisibility(View.VISIBLE);
        ivVisiblePassword.setOnClickListener(this);

        tvRegisterWithPhone = rootView.findViewById(R.id.tv_register_with_phone);
        // When phone accounts are disabled, the link is made INVISIBLE, which keeps its layout
        // space, and gets no click listener, so onClick's tv_register_with_phone case is never
        // reached.
        if (TargetUtils.isEnablePhoneAccount(getActivity())) {
            tvRegisterWithPhone.setVisibility(View.VISIBLE);
            tvRegisterWithPhone.setOnClickListener(this);
        } else {
            tvRegisterWithPhone.setVisibility(View.INVISIBLE);
        }

        btRegister = rootView.findViewById(R.id.btn_register);
        btRegister.setOnClickListener(this);

        cbCheckPrivacy = rootView.findViewById(R.id.cb_check_privacy);
        // The whole privacy row is clickable and toggles the checkbox in onClick, not only the box
        // itself.
        rootView.findViewById(R.id.ll_check_privacy).setOnClickListener(this);
        rootView.findViewById(R.id.tv_use_clause).setOnClickListener(this);
        rootView.findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Assumes a LoginActivity host; each navigation call is skipped when the fragment is
        // detached and getActivity() returns null.
        LoginActivity activity  = (LoginActivity) getActivity();
        switch (view.getId()) {
            case R.id.btn_register:
                prepareRegisterHandler();
                break;
            case R.id.iv_visible_password:
                isVisiblePassword = !isVisiblePassword;
                if (isVisiblePassword) {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_close);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_open);
                }
                break;
            case R.id.tv_register_with_phone:
                if (activity != null) activity.gotoRegisterPhoneFragment();
                break;

            case R.id.tv_privacy_agreement:
                if (activity != null) activity.gotoPrivacyAgreement();
                break;
            case R.id.tv_use_clause:
                if (activity != null) activity.gotoUseClause();
                break;
            case R.id.ll_check_privacy:
                if (cbCheckPrivacy != null) {
                    cbCheckPrivacy.setChecked(!cbCheckPrivacy.isChecked());
                }
                break;
        }
    }

    private void getAccountInfo() {
        // Trims both fields; a null view leaves the earlier cached value in place.
        if (etEmail != null) mEmail =  etEmail.getText().toString().trim();
        if (etPassword != null) mPassword = etPassword.getText().toString().trim();
    }

    /**
     * Validation stops at the first failure, in this order: email format, password, privacy
     * consent. Each failure shows one message.
     */
    private void prepareRegisterHandler() {
        LoginActivity activity  = (LoginActivity) getActivity();
        getAccountInfo();
        if (!PatternUtils.isMail(mEmail)) {
            ToastUtils.show(activity, R.string.toast_email_error);
            return;
        }
        if (TextUtils.isEmpty(mPassword) || !PatternUtils.isPasswd(mPassword)) {
            HandleErrorHelper.showPasswordFormatError(activity);
            return;
        }
        // If the checkbox view is missing, the consent check is skipped rather than blocking
        // registration.
        if (cbCheckPrivacy != null && !cbCheckPrivacy.isChecked()) {
            ToastUtils.showWarn(activity, getString(R.string.please_check_before_register));
            return;
        }

        // When the permission guide is needed, registration does not start here; registerHandler
        // is public and re-reads the fields itself, so it can run later without this method.
        if (GeneralUtil.isNeedShowPermissionGuideActivity(activity)) {
            if (activity != null) activity.gotoPermissionGuide();
        } else {
            registerHandler();
        }
    }

    /**
     * EMAIL 注册账号
     */
    public void registerHandler() {
        // Only empty fields are rejected here; the format checks are in prepareRegisterHandler.
        getAccountInfo();
        if (TextUtils.isEmpty(mEmail)) return;
        if (TextUtils.isEmpty(mPassword)) return;
        RegisterRequestBody body = RegisterRequestBody.createWithEmail(mEmail, mPassword);
        Observable<String> observable= AppRetrofit.getAuthLoginApi().register("email", body);
        final LoginActivity loginActivity  = (LoginActivity) getActivity();
        // A null Observable or a detached fragment ends the attempt silently, with no message
        // shown.
        if (observable == null || loginActivity == null) return;
        loginActivity.executeRegister("email", observable);
    }
}
