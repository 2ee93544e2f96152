/*
 * Resets the account password through a phone captcha, inside a host that must be a LoginActivity:
 * each getActivity() result is cast to it, so any other host throws ClassCastException. The
 * fragment only collects and validates input, and the activity sends both the captcha request and
 * the reset request. A watcher on the phone field enables the captcha button only while the number
 * is valid. updateRetryCaptchaStatus starts a 60-second countdown that locks the country and phone
 * fields until it ends. getAccountInfo copies the trimmed field text into the m* fields before
 * each request, so requests carry what is on screen.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 修改密码(通过手机找回)
 */
public class ResetWithPhoneFragment extends BaseFragment implements View.OnClickListener {
    //电话区号
    public String mCountry;
    //电话号码
    public String mPhone;
    //验证码
    private String mCaptcha;
    //密码
    private String mPassword;

    private TextView tvCountry;
    private ClearEditText etPhone;
    private EditText etCaptcha;
    private Button btRetryCaptcha;
    private EditText etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_reset_with_phone, container, false);
        initView(contentView);
        updateAccountInfo();
        return contentView;
    }

    private void initView(View contentView) {
        tvCountry = contentView.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);
        etPhone = contentView.findViewById(R.id.et_phone);
        etCaptcha = contentView.findViewById(R.id.et_captcha);
        btRetryCaptcha = contentView.findViewById(R.id.btn_retry_captcha);
        btRetryCaptcha.setOnClickListener(this);
        etPassword = contentView.findViewById(R.id.et_password);

        // Values placed in mCountry and mPhone before the view exists are shown only when both are
        // non-empty. updateAccountInfo runs right after this and can overwrite them.
        if (!TextUtils.isEmpty(mCountry) && !TextUtils.isEmpty(mPhone)) {
            tvCountry.setText("+" + mCountry);
            etPhone.setText(mPhone);
        }
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Validity is judged from the country label and the phone text together, so a
                // valid number under the wrong country code still disables the button.
                boolean isValidPhone = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone);
                if (isValidPhone) {
                    // Cancelling here skips onFinish, so the label is reset by hand on the next
                    // line.
                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    btRetryCaptcha.setText(R.string.bind_btn_receive_captcha);
                    //校验手机号成功，获取验证码Button才可更新状态
                    btRetryCaptcha.setEnabled(true);
                } else {
                    btRetryCaptcha.setEnabled(false);
                }
            }
        });
    }

    public void updateAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            String country = activity.getCountryCode();
            // Only a code taken from the activity gets a "+" prefix. The fallback from
            // getCurCountryCode is shown exactly as returned.
            tvCountry.setText(TextUtils.isEmpty(country) ? GeneralUtil.getCurCountryCode(activity) : "+" + country);

            String phone = activity.getPhoneNumber();
            // An empty phone from the activity leaves whatever the field already holds.
            if (!TextUtils.isEmpty(phone)) {
                etPhone.setText(phone);
            }
        }
    }

    /**
     * Can run before onCreateView or after onDestroyView, hence the null checks. The text is set
     * as given, with no "+" added, and then the number is checked again against it.
     */
    public void updateCountryCode(String countryCode) {
        if (tvCountry != null) {
            tvCountry.setText(countryCode);
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity != null) {
            boolean valid = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone);
            // A valid number is drawn in c1, an invalid one in light red, and the button is
            // enabled to match.
            int color = valid ?
                    activity.getResColor(R.color.c1) :
                    activity.getResColor(android.R.color.holo_red_light);
            if (etPhone != null) {
                etPhone.setTextColor(color);
            }
            if (btRetryCaptcha != null) {
                btRetryCaptcha.setEnabled(valid);
            }
        }
    }

    public void updateRetryCaptchaStatus() {
        // Null once onDestroyView has run, and the field initializer never recreates it, so a view
        // rebuilt on the same instance gets no countdown.
        if (mCountDownTimer != null) {
            mCountDownTimer.start();
        }
        if (btRetryCaptcha != null) {
            btRetryCaptcha.setEnabled(false);
        }
    }

    @Override
    public void onClick(View v) {
        LoginActivity activity = (LoginActivity) getActivity();
        switch (v.getId()) {
            case R.id.tv_country:
                if (activity != null) {
                    activity.gotoCountryCode();
                }
                break;

            case R.id.btn_retry_captcha:
                // Refreshes mCountry and mPhone first, so the captcha goes to the number on
                // screen, not a stale one.
                getAccountInfo();
                if (activity != null) {
                    activity.executeGetCaptchaSafety(mCountry, mPhone, "NUT_RESET_PASSWORD");
                }
                break;
        }
    }

    private void getAccountInfo() {
        if (tvCountry != null) {
            mCountry = tvCountry.getText().toString().trim();
        }
        if (etPhone != null) {
            mPhone = etPhone.getText().toString().trim();
        }
        if (etCaptcha != null) {
            mCaptcha = etCaptcha.getText().toString().trim();
        }
        if (etPassword != null) {
            mPassword = etPassword.getText().toString().trim();
        }
    }

    public void resetHandler() {
        final LoginActivity activity = (LoginActivity) getActivity();
        // Checks run in order: phone, then captcha, then password. The first failure shows its
        // message and returns, so only one error is reported at a time.
        getAccountInfo();
        //电话相关
        if (TextUtils.isEmpty(mPhone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return;
        }
        //验证码
        if (TextUtils.isEmpty(mCaptcha)) {
            ToastUtils.show(activity, R.string.dtitle_captcha_error);
            return;
        }
        //密码
        if (TextUtils.isEmpty(mPassword) || !PatternUtils.isPasswd(mPassword)) {
            HandleErrorHelper.showPasswordFormatError(activity);
            return;
        }

        // With no activity attached, validation still runs but no reset request is sent.
        if (activity != null) {
            activity.executeResetPassword(mCountry, mPhone, mPassword, mCaptcha);
        }
    }

    /**
     * Runs 60 s in 1 s steps. The label shows whole seconds: at 59500 ms left, 59500 / 1000 = 59.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60*1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            // Ticks can arrive after the views are gone, so nothing is touched unless all three
            // exist.
            if (btRetryCaptcha != null && tvCountry != null && etPhone != null) {
                btRetryCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                tvCountry.setEnabled(false);
                etPhone.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            if (btRetryCaptcha != null && tvCountry != null && etPhone != null) {
                // Re-enables the button with the retry label and unlocks the country and phone
                // fields that onTick locked.
                btRetryCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
                btRetryCaptcha.setEnabled(true);
                tvCountry.setEnabled(true);
                etPhone.setEnabled(true);
            }
        }
    };

    @Override
    public void onDestroyView() {
        if (mCountDownTimer != null) {
            // Cancelling before nulling stops queued ticks and onFinish from touching views after
            // they are destroyed.
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

        super.onDestroyView();
    }

}
