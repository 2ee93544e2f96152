/*
 * Runs the phone-number registration screen: the user picks a country code, types a phone number,
 * asks for an SMS captcha, sets a password and accepts the privacy terms before registering. A
 * text watcher and updateCountryCode keep the phone colour and the captcha button in step with
 * GeneralUtil.isValidPhoneNumber, and a 60-second CountDownTimer locks the country and phone
 * inputs while a captcha is pending. Button taps go through onClick, which either hands navigation
 * to the hosting LoginActivity or reads the inputs with getAccountInfo. Registration runs
 * prepareRegisterHandler, which validates; registerHandler then builds the request that
 * LoginActivity executes.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

public class RegisterWithPhoneFragment extends BaseFragment
        implements View.OnClickListener {
    private TextView tvCountry;
    private ClearEditText etPhone;
    private EditText etCaptcha;
    private Button btRetryCaptcha;
    private EditText etPassword;
    private ImageView ivVisiblePassword;
    private TextView tvRegisterWithEmail;
    private Button btRegister;
    private CheckBox cbCheckPrivacy;

    /**
     * Trimmed snapshot of the inputs, refreshed by getAccountInfo before each captcha request or
     * registration; a value stays stale if its view is null.
     */
    private String mCountry;
    private String mPhone;
    private String mCaptcha;
    private String mPassword;
    /**
     * Starts false, so the first tap on the eye icon switches the password to visible.
     */
    private boolean isVisiblePassword = false;

    //CountDownTimer
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long leftTime) {
            if (btRetryCaptcha == null || tvCountry == null || etPhone == null) {
                return;
            }
            // Shows whole seconds left: a leftTime of 45 300 ms gives 45.
            btRetryCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown,
                    leftTime / 1000));
            tvCountry.setEnabled(false);
            etPhone.setEnabled(false);
        }

        @Override
        public void onFinish() {
            if (btRetryCaptcha == null || tvCountry == null || etPhone == null) {
                return;
            }
            // Restores the retry label and unlocks the button and the country and phone inputs
            // that onTick disabled.
            btRetryCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
            btRetryCaptcha.setEnabled(true);
            tvCountry.setEnabled(true);
            etPhone.setEnabled(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_with_phone, container, false);

        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        tvCountry = rootView.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);
        // Pre-fills the country code, so validity checks work before the user opens the country
        // picker.
        tvCountry.setText(GeneralUtil.getCurCountryCode(getActivity()));

        etPhone = rootView.findViewById(R.id.et_phone);
        etCaptcha = rootView.findViewById(R.id.et_captcha);

        btRetryCaptcha = rootView.findViewById(R.id.btn_retry_captcha);
        btRetryCaptcha.setOnClickListener(this);
        // Stays disabled until the text watcher or updateCountryCode finds a valid number.
        btRetryCaptcha.setEnabled(false);

        etPassword = rootView.findViewById(R.id.et_password);
        ivVisiblePassword = rootView.findViewById(R.id.iv_visible_password);
        ivVisiblePassword.setVisibility(View.VISIBLE);
        ivVisiblePassword.setOnClickListener(this);

        tvRegisterWithEmail = rootView.findViewById(R.id.tv_register_with_email);
        tvRegisterWithEmail.setOnClickListener(this);

        btRegister = rootView.findViewById(R.id.btn_register);
        btRegister.setOnClickListener(this);

        cbCheckPrivacy = rootView.findViewById(R.id.cb_check_privacy);

        // Lets a tap anywhere on the agreement row toggle the checkbox, handled in onClick.
        rootView.findViewById(R.id.ll_check_privacy).setOnClickListener(this);

        rootView.findViewById(R.id.tv_use_clause).setOnClickListener(this);
        rootView.findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                LoginActivity activity = (LoginActivity)getActivity();
                if (GeneralUtil.isValidPhoneNumber(tvCountry,
                        etPhone)) {
                    // A valid edit cancels any running countdown. CountDownTimer.cancel does not
                    // call onFinish, so the button label and enabled state are reset here instead.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    if (null != activity) {
                        etPhone.setTextColor(activity.getResColor(R.color.c2));
                    }
                    btRetryCaptcha.setText(R.string.bind_btn_receive_captcha);
                    btRetryCaptcha.setEnabled(true);
                } else {
                    if (null != activity) {
                        etPhone.setTextColor(activity.getResColor(android.R.color.holo_red_light));
                    }
                    btRetryCaptcha.setEnabled(false);
                }
            }
        });
    }

    /**
     * Validity depends on the country code, so the phone colour and the send button are rechecked
     * after the code changes.
     */
    public void updateCountryCode(String countryCode) {
        if (null != tvCountry) {
            tvCountry.setText(countryCode);
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if(null != activity) {
            boolean valid = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone);
            int color = valid ? activity.getResColor(R.color.c2)
                    : activity.getResColor(android.R.color.holo_red_light);
            if(null != etPhone) {
                etPhone.setTextColor(color);
            }
            if(null != btRetryCaptcha) {
                btRetryCaptcha.setEnabled(valid);
            }
        }
    }

    /**
     * Starts the 60-second countdown and disables the captcha button; it is enabled again when
     * onFinish runs or when a later phone edit passes validation.
     */
    public void updateRetryCaptchaStatus() {
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
        if (null != btRetryCaptcha) {
            btRetryCaptcha.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) getActivity();
        switch (v.getId()) {
            case R.id.tv_country: {
                if (null != activity) {
                    activity.gotoCountryCode();;
                }
                break;
            }
            case R.id.iv_visible_password: {
                // Flips the flag, then sets the input type and icon to match. Each input type
                // pairs its variation with TYPE_CLASS_TEXT, because a variation alone does not
                // select the text class.
                isVisiblePassword = !isVisiblePassword;
                if (isVisiblePassword) {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_close);
                } else {
                    etPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD
                            | InputType.TYPE_CLASS_TEXT);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_open);
                }
                break;
            }
            case R.id.btn_retry_captcha: {
                // Refreshes mCountry and mPhone first, so the captcha request uses the current
                // country code and trimmed number rather than an earlier snapshot.
                getAccountInfo();
                //calling interface for sms verification code
                if (null != activity) {
                    // The purpose string NUT_REGISTER_ACCOUNT is passed along with the country and
                    // phone values.
                    activity.executeGetCaptchaSafety(mCountry,
                            mPhone, "NUT_REGISTER_ACCOUNT");
                }
                break;
            }
            case R.id.btn_register: {
                prepareRegisterHandler();
                break;
            }
            case R.id.tv_use_clause: {
                if(null != activity) {
                    activity.gotoUseClause();
                }
                break;
            }
            case R.id.tv_privacy_agreement: {
                if(null != activity) {
                    activity.gotoPrivacyAgreement();
                }
                break;
            }
            case R.id.tv_register_with_email: {
                LoginActivity parentActivity = (LoginActivity) getActivity();
                if(null != parentActivity) {
                    parentActivity.gotoRegisterEmailFragment();
                }
                break;
            }
            case R.id.ll_check_privacy: {
                if(null != cbCheckPrivacy) {
                    // Inverts the checkbox's current state, so repeated taps on the row alternate
                    // between checked and unchecked.
                    cbCheckPrivacy.setChecked(!cbCheckPrivacy.isChecked());
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads and trims all four inputs into the m-fields. Leading or trailing spaces in the
     * password are dropped before validation and registration.
     */
    private void getAccountInfo() {
        if (null != tvCountry) {
            mCountry = tvCountry.getText().toString().trim();
        }
        if (null != etPhone) {
            mPhone = etPhone.getText().toString().trim();
        }
        if (null != etCaptcha) {
            mCaptcha = etCaptcha.getText().toString().trim();
        }
        if (null != etPassword) {
            mPassword = etPassword.getText().toString().trim();
        }
    }

    private void prepareRegisterHandler() {
        LoginActivity activity = (LoginActivity)getActivity();
        getAccountInfo();
        // Checks run in order: phone, captcha, password format, then the privacy checkbox. The
        // first failure shows one message and returns, so the user sees only the earliest problem.
        if (TextUtils.isEmpty(mPhone) || !GeneralUtil.isValidPhoneNumber(
                tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return;
        }
        if (TextUtils.isEmpty(mCaptcha)) {
            ToastUtils.show(activity, R.string.dtitle_captcha_error);
            return;
        }
        if(TextUtils.isEmpty(mPassword) ||
                !PatternUtils.isPasswd(mPassword)) {
            HandleErrorHelper.showPasswordFormatError(activity);
            return;
        }
        // check if privacy agreement is checked.
        if(null != cbCheckPrivacy && !cbCheckPrivacy.isChecked()) {
            ToastUtils.showWarn(activity,getString(R.string.please_check_before_register));
            return;
        }
        // When the permission guide is needed, this method does not call registerHandler; control
        // passes to the activity's gotoPermissionGuide instead.
        if(!GeneralUtil.isNeedShowPermissionGuideActivity(activity)) {
            registerHandler();
        } else {
            if(null != activity){
                activity.gotoPermissionGuide();
            }
        }
    }

    /**
     * Calling interface for register
     */
    public void registerHandler() {
        // Reads the inputs again because the method is public and can run apart from
        // prepareRegisterHandler. It repeats only the non-empty checks: if any of the four values
        // is empty, it silently does nothing.
        getAccountInfo();
        if (!TextUtils.isEmpty(mCountry) && !TextUtils.isEmpty(mPhone)
                && !TextUtils.isEmpty(mCaptcha) && !TextUtils.isEmpty(mPassword)) {
            RegisterRequestBody registerBody = RegisterRequestBody.createWithMobile(
                    mCountry, mPhone, mCaptcha, mPassword);
            // The "mobile" type is passed both to the register call and to executeRegister, so the
            // two use the same value.
            Observable<String> observable = AppRetrofit.getAuthLoginApi().register(
                    "mobile", registerBody);
            LoginActivity activity = (LoginActivity) getActivity();
            // The request is handed over only when both the observable and the activity exist;
            // otherwise no registration is attempted.
            if(null != observable && null != activity) {
                activity.executeRegister("mobile", observable);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling before super.onDestroyView stops ticks from updating views that are being
        // torn down. Nulling the field turns later calls such as updateRetryCaptchaStatus into
        // no-ops for the timer.
        if (null != mCountDownTimer) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }
}
