/*
 * Runs the phone-number registration screen. The host RegisterActivity calls the public getters to
 * build captcha and registration request bodies from what is currently on screen, and the fragment
 * passes its clicks back to that activity. A text watcher on the phone field enables the captcha
 * button only while the number passes validation against the selected country code, and turns the
 * number red otherwise. After a captcha is sent, updateRetryCaptchaStatus starts a 60-second
 * countdown that locks the country field, the phone field and the button until it finishes.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.common.widget.ClearEditText;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class RegisterPhoneFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Tracks whether the password is shown in plain text; it starts masked and flips on each
     * eye-icon click.
     */
    private boolean isVisiblePassword = false;

    private TextView tvCountry;

    private ClearEditText etPhone;
    private EditText etCaptcha;
    private Button btRetryCaptcha;
    private EditText etPassword;
    private ImageView ivVisiblePassword;
    private TextView tvVoiceCode;

    /**
     * Trimmed copies of the field texts, refreshed by getAccountInfo before every read; they stay
     * null until the first refresh after the view exists.
     */
    private String mCountry;
    private String mPhone;
    private String mCaptcha;
    private String mPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_register_phone, container, false);
        initView(rootView);
        return rootView;
    }

    private void initView(View rootView) {
        tvCountry = rootView.findViewById(R.id.tv_country);
        tvCountry.setOnClickListener(this);
        // Fills the country field with GeneralUtil's current country code, so the first validation
        // has a code to check against.
        tvCountry.setText(GeneralUtil.getCurCountryCode(getActivity()));

        etPhone = rootView.findViewById(R.id.et_phone);

        etCaptcha = rootView.findViewById(R.id.et_captcha);
        btRetryCaptcha = rootView.findViewById(R.id.btn_retry_captcha);
        btRetryCaptcha.setOnClickListener(this);
        // 初始状态下，不能获取验证码
        btRetryCaptcha.setEnabled(false);

        etPassword = rootView.findViewById(R.id.et_password);
        ivVisiblePassword = rootView.findViewById(R.id.iv_visible_password);
        ivVisiblePassword.setVisibility(View.VISIBLE);
        ivVisiblePassword.setOnClickListener(this);

        tvVoiceCode = rootView.findViewById(R.id.tv_register_voice_code);
        rootView.findViewById(R.id.tv_register_with_email).setOnClickListener(this);
        tvVoiceCode.setOnClickListener(this);

        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The cast assumes a RegisterActivity host; getActivity() is null when the
                // fragment is detached, so each use below is guarded.
                RegisterActivity activity  = (RegisterActivity) getActivity();
                boolean isPhoneFormat = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone);
                if (isPhoneFormat) {
                    // A valid edit cancels any running countdown, so a later tick cannot overwrite
                    // the button label and enabled state set below.
                    if (mCountDownTimer != null) mCountDownTimer.cancel();
                    if (activity != null)  etPhone.setTextColor(activity.getResColor(R.color.c2));
                    // 验证码为默认状态
                    btRetryCaptcha.setText(R.string.bind_btn_receive_captcha);
                    btRetryCaptcha.setEnabled(true);
                } else {
                    if (activity != null) etPhone.setTextColor(activity.getResColor(android.R.color.holo_red_light));
                    // Any number that fails validation disables the button, an empty field
                    // included.
                    btRetryCaptcha.setEnabled(false);
                }
            }
        });
    }

    /**
     * Repeats the phone watcher's validation after a new country is picked, because changing the
     * code alone does not fire the text watcher, and the same number can become valid or invalid
     * under the new code.
     */
    public void updateCountryCode(String country) {
        if (tvCountry != null)  tvCountry.setText(country);
        RegisterActivity activity  = (RegisterActivity) getActivity();
        if (activity != null) {
            int color;
            boolean isPhoneFormat = GeneralUtil.isValidPhoneNumber(tvCountry, etPhone);
            if (isPhoneFormat) {
                color = activity.getResColor(R.color.c2);
                btRetryCaptcha.setEnabled(true);
            } else {
                color = activity.getResColor(android.R.color.holo_red_light);
                btRetryCaptcha.setEnabled(false);
            }
            if (etPhone != null) etPhone.setTextColor(color);
        }
    }

    /**
     * Starts the countdown and disables the button at once; onFinish re-enables it after 60
     * seconds. Once onDestroyView has nulled the timer, only the button is touched.
     */
    public void updateRetryCaptchaStatus() {
        if (mCountDownTimer != null) mCountDownTimer.start();
        if (btRetryCaptcha != null) btRetryCaptcha.setEnabled(false);
    }

    public void showTryVoiceCodeTips() {
        if (tvVoiceCode != null) tvVoiceCode.setVisibility(View.VISIBLE);
    }

    public void hideTryVoiceCodeTips() {
        if (tvVoiceCode != null) tvVoiceCode.setVisibility(View.GONE);
    }

    /**
     * Counts 60 seconds with one tick per second; the label shows whole seconds by integer
     * division, so 45,800 ms remaining shows 45.
     */
    CountDownTimer mCountDownTimer = new CountDownTimer(60 * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            if (btRetryCaptcha != null && tvCountry != null && etPhone != null) {
                btRetryCaptcha.setText(getString(R.string.bind_btn_receive_captcha_countdown, millisUntilFinished / 1000));
                // Locking the country and phone fields while counting keeps the number the captcha
                // went to from being edited.
                tvCountry.setEnabled(false);
                etPhone.setEnabled(false);
            }
        }

        @Override
        public void onFinish() {
            // The null checks let a late callback pass without touching missing views.
            if (btRetryCaptcha != null && tvCountry != null && etPhone != null) {
                btRetryCaptcha.setText(R.string.bind_btn_retry_receive_captcha);
                btRetryCaptcha.setEnabled(true);
                tvCountry.setEnabled(true);
                etPhone.setEnabled(true);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Same RegisterActivity assumption; captcha and navigation actions go to the activity and
        // are skipped when detached.
        RegisterActivity activity  = (RegisterActivity) getActivity();
        switch (v.getId()) {
            case R.id.btn_retry_captcha:
                if (activity != null) activity.tryGetCaptcha();
                break;
            case R.id.iv_visible_password:
                isVisiblePassword = !isVisiblePassword;
                if (isVisiblePassword) {
                    // Changing the input type switches masking on or off, and the eye icon is
                    // swapped at the same time.
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_close);
                } else {
                    etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_open);
                }
                break;
            case R.id.tv_register_voice_code:
                if (activity != null) activity.tryVoiceCaptcha();
                break;
            case R.id.tv_register_with_email:
                if (activity != null) activity.gotoRegisterEmailFragment();
                break;
            case R.id.tv_country:
                if (activity != null) activity.gotoCountryCode();
                break;
            default:
        }
    }

    /**
     * Reads all four fields trimmed, so surrounding spaces never reach a request body; a field
     * whose view is null keeps its earlier cached value.
     */
    private void getAccountInfo() {
        if (tvCountry != null) mCountry = tvCountry.getText().toString().trim();
        if (etPhone != null) mPhone = etPhone.getText().toString().trim();
        if (etCaptcha != null) mCaptcha = etCaptcha.getText().toString().trim();
        if (etPassword != null) mPassword = etPassword.getText().toString().trim();
    }

    /**
     * Refreshes the cache first, so callers get the text currently on screen rather than a stale
     * copy.
     */
    public String getAccountInfoCountry() {
        getAccountInfo();
        return mCountry;
    }

    public String getAccountInfoPhone() {
        getAccountInfo();
        return mPhone;
    }

    /**
     * MOBILE注册获取验证码的请求参数
     */
    public CaptchaRequestBody getCaptchaRequestBody(boolean isSMSWay) {
        RegisterActivity activity  = (RegisterActivity) getActivity();
        getAccountInfo();
        // Shows a toast and returns null when the number is empty or invalid, so callers must
        // check for null before sending.
        if (TextUtils.isEmpty(mPhone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return null;
        }
        // Chooses the delivery channel: true asks for a text-message code ("sms"), false for a
        // spoken one ("tts").
        final String mobile = isSMSWay ? "sms" : "tts";
        return CaptchaRequestBody.createWithMobile(mCountry, mPhone, "NUT_REGISTER_ACCOUNT", mobile);
    }

    /**
     * MOBILE注册账号
     * @return RegisterRequestBody
     */
    public RegisterRequestBody getRegisterRequestBody() {
        RegisterActivity activity  = (RegisterActivity) getActivity();
        getAccountInfo();
        // Checks run in a fixed order (phone, then captcha, then password), and the first failure
        // shows its own message and returns null, so each attempt shows at most one message.
        if (TextUtils.isEmpty(mPhone) || !GeneralUtil.isValidPhoneNumber(tvCountry, etPhone)) {
            ToastUtils.show(activity, R.string.dmsg_phone_format_error);
            return null;
        }
        if (TextUtils.isEmpty(mCaptcha)) {
            ToastUtils.show(activity, R.string.dtitle_captcha_error);
            return null;
        }
        if (TextUtils.isEmpty(mPassword) || !PatternUtils.isPasswd(mPassword)) {
            HandleErrorHelper.showPasswordFormatError(activity);
            return null;
        }
        return RegisterRequestBody.createWithMobile(mCountry, mPhone, mCaptcha, mPassword);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops pending ticks from touching destroyed views; nulling the field makes
        // later calls from updateRetryCaptchaStatus and the phone watcher skip the timer.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        super.onDestroyView();
    }
}
