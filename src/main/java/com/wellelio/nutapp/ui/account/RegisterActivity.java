/*
 * Drives account registration by hosting either a phone form fragment or an email form fragment
 * and sending the chosen form's data to the register API. initView picks the starting fragment
 * from TargetUtils.isEnablePhoneAccount. mCurrentFragmentId tracks which form is current, so
 * registerHandler knows which fragment to read and which type string to send. A register tap first
 * needs the privacy checkbox, then may open a permission guide screen whose result comes back
 * through onActivityResult before registration runs. Captcha requests use the phone fragment's
 * request bodies, and repeated requests also query a captcha profile that can reveal the
 * voice-code tip.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Activity
 */
public class RegisterActivity extends BaseAccountActivity implements View.OnClickListener{
    /**
     * Form ids stored in mCurrentFragmentId; both differ from the initial 0, so the switch in
     * registerHandler matches only once a form has been chosen.
     */
    private final int FRAGMENT_ID_REGISTER_PHONE = 10;
    private final int FRAGMENT_ID_REGISTER_EMAIL = 11;

    /**
     * Both fragments are created once in initView and reused by the goto methods, so switching
     * forms never builds a new instance.
     */
    private RegisterPhoneFragment mRegisterPhoneFragment;
    private RegisterEmailFragment mRegisterEmailFragment;
    private CheckBox cbCheckPrivacy;
    /**
     * Stays 0 until initView. With 0, registerHandler sends nothing.
     */
    private int mCurrentFragmentId = 0;
    private TextView tvNoCode;    // 收不到短信的提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setDefaultTitle(R.string.title_activity_register);
        // initView must run after setContentView, since it looks up views in the inflated layout.
        initView();
    }

    private void initView() {
        mRegisterPhoneFragment = new RegisterPhoneFragment();
        mRegisterEmailFragment = new RegisterEmailFragment();

        // Phone registration is the starting form when enabled; otherwise only the email form is
        // added here.
        if (TargetUtils.isEnablePhoneAccount(this)) {
            addFragment(mRegisterPhoneFragment);
            mCurrentFragmentId = FRAGMENT_ID_REGISTER_PHONE;
        } else {
            addFragment(mRegisterEmailFragment);
            mCurrentFragmentId = FRAGMENT_ID_REGISTER_EMAIL;
        }

        findViewById(R.id.btn_register).setOnClickListener(this);
        cbCheckPrivacy = findViewById(R.id.cb_check_privacy);
        // The whole privacy row toggles the checkbox, so a tap on its label also checks or
        // unchecks it.
        findViewById(R.id.ll_check_privacy).setOnClickListener(this);
        findViewById(R.id.tv_use_clause).setOnClickListener(this);
        findViewById(R.id.tv_privacy_agreement).setOnClickListener(this);
        tvNoCode = findViewById(R.id.tv_bind_no_code);
        tvNoCode.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_register:
                prepareRegisterHandler();
                break;
            case R.id.ll_check_privacy:
                if (cbCheckPrivacy != null) {
                    cbCheckPrivacy.setChecked(!cbCheckPrivacy.isChecked());
                }
                break;
            case R.id.tv_use_clause:
                gotoUseClause();
                break;
            case R.id.tv_privacy_agreement:
                gotoPrivacyAgreement();
                break;
            case R.id.tv_bind_no_code:
                processNotRecvCaptcha();
                break;
        }
    }

    private void addFragment(Fragment fragment) {
        addFragment(R.id.fl_frame_container, fragment);
    }

    /**
     * Called from the fragments' switch links; the id is set before switching, so a later register
     * tap reads the form now shown.
     */
    public void gotoRegisterPhoneFragment() {
        mCurrentFragmentId = FRAGMENT_ID_REGISTER_PHONE;
        switchFragment(mRegisterPhoneFragment);
    }

    public void gotoRegisterEmailFragment() {
        mCurrentFragmentId = FRAGMENT_ID_REGISTER_EMAIL;
        switchFragment(mRegisterEmailFragment);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for request code 604 carry the country picked in CountryCodePicker, and its code
        // string is handed to the phone fragment's country field.
        if (requestCode == 604) {
            if (data != null) {
                CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_CODE);
                if (countryCode != null && mRegisterPhoneFragment != null) {
                    String code = countryCode.getCountryCodeStr();
                    mRegisterPhoneFragment.updateCountryCode(code);
                }
            }

        } else if (requestCode == REQUEST_CODE_PERMISSION) {
            // Returning from the permission guide resumes registration whatever the result code,
            // then stores whether location is still denied.
            registerHandler();
            PrefUtils.saveUserDeniedLocation(this, GeneralUtil.isLocationDenied(this));

        }
    }

    public void tryGetCaptcha() {
        // While the request-limit flag is set, no captcha is sent and a retry-limit notice shows
        // instead; the counter checks below still run in either case.
        if (mRequestCaptchaLimit) {
            HandleErrorHelper.showRetryCaptchaLimit(this);
        } else if (mRegisterPhoneFragment != null) {
            executeGetCaptchaSafety(mRegisterPhoneFragment.getCaptchaRequestBody(true));
        }

        // From a counter of 1 on, each tap also asks for the captcha profile; from 2 on, the 'no
        // code received' link appears too, so at 2 both branches fire.
        if (mRequestCaptchaCounter >= 1) {
            requestCaptchaProfile();
        }
        if (mRequestCaptchaCounter >= 2 && tvNoCode != null) {
            tvNoCode.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same request path as the SMS captcha but passes false to getCaptchaRequestBody, and skips
     * the limit and counter checks.
     */
    public void tryVoiceCaptcha() {
        if (mRegisterPhoneFragment != null) {
            executeGetCaptchaSafety(mRegisterPhoneFragment.getCaptchaRequestBody(false));
        }
    }

    /**
     * For "sms", the phone fragment restarts its retry state. Any other notice type hides the
     * voice-code tips. Both only touch the phone fragment while it is the current one.
     */
    @Override
    protected void onCaptchaSent(boolean isSms) {
        if (mCurrentFragmentId == FRAGMENT_ID_REGISTER_PHONE && mRegisterPhoneFragment != null) {
            if (isSms) {
                mRegisterPhoneFragment.updateRetryCaptchaStatus();
            } else {
                mRegisterPhoneFragment.hideTryVoiceCodeTips();
            }
        }
    }

    private void requestCaptchaProfile() {
        if (mRegisterPhoneFragment != null) {
            String countryCode = mRegisterPhoneFragment.getAccountInfoCountry();
            String phoneNumber = mRegisterPhoneFragment.getAccountInfoPhone();
            // The raw country value goes through formatCountryCode before the call, and
            // NUT_REGISTER_ACCOUNT is sent as the captchaType.
            executeCaptchaProfile(GeneralUtil.formatCountryCode(countryCode),
                    phoneNumber, "NUT_REGISTER_ACCOUNT");
        }
    }

    private void prepareRegisterHandler() {
        // The keyboard is hidden before any branch, so it closes even when the privacy check stops
        // registration.
        hideSoftInput();

        // Order matters: an unchecked box blocks everything, and only a passed check can open the
        // permission guide; when the guide opens, registration waits for onActivityResult.
        if (cbCheckPrivacy != null && !cbCheckPrivacy.isChecked()) {
            ToastUtils.showWarn(this, getString(R.string.please_check_before_register));

        } else if (GeneralUtil.isNeedShowPermissionGuideActivity(this)) {
            pushActivityForResult(new Intent(this, PermissionGuideActivity.class), REQUEST_CODE_PERMISSION);

        } else {
            registerHandler();

        }
    }

    private void registerHandler() {
        // Both stay null unless the current form yields a valid body; a fragment that returns null
        // after showing its own error means no request is sent.
        RegisterRequestBody registerRequestBody = null;
        String registerType = null;
        switch (mCurrentFragmentId) {
            case FRAGMENT_ID_REGISTER_PHONE:
                if (mRegisterPhoneFragment != null) {
                    registerRequestBody = mRegisterPhoneFragment.getRegisterRequestBody();
                    registerType = "mobile";
                }
                break;

            case FRAGMENT_ID_REGISTER_EMAIL:
                if (mRegisterEmailFragment != null) {
                    registerRequestBody = mRegisterEmailFragment.getRegisterRequestBody();
                    registerType = "email";
                }
                break;
        }

        if (registerType != null && registerRequestBody != null) {
            // The observable is built here and handed with its type to executeRegister; nothing
            // goes further if the API returns null.
            Observable<String> registerObservable
                    = AppRetrofit.getAuthLoginApi().register(registerType, registerRequestBody);
            if (registerObservable != null) {
                executeRegister(registerType, registerObservable);
            }
        }
    }

    private void executeCaptchaProfile(String countryCode, String phoneNumber, String captchaType) {
        AppRetrofit.getAuthLoginApi().captchaProfile(countryCode, phoneNumber, captchaType)
                .enqueue(new ResultCallback() {
            @Override
            public void onResult(String responseString) {
                // Drops the response if the activity is already finishing, so no fragment is
                // touched after the screen closes.
                if (isFinishing()) {
                    return;
                }
                JSONObject jsonObject = AppRetrofit.parseResponseToJson(responseString);
                if (jsonObject != null) {
                    try {
                        // Expects a data object holding a boolean ttsEnable; a missing key or
                        // wrong type throws JSONException, which is only logged and leaves the tip
                        // hidden.
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        boolean isTteEnable = dataJsonObject.getBoolean("ttsEnable");
                        if (isTteEnable) {
                            // The tip is posted through a main-looper Handler so the view change
                            // runs on the UI thread.
                            new Handler(getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (mRegisterPhoneFragment != null) {
                                                mRegisterPhoneFragment.showTryVoiceCodeTips();
                                            }
                                        }
                                    });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Errors are ignored here, so a failed profile request just leaves the voice tip
            // hidden.
            @Override
            public void onError(ApiError apiError) {
            }

            @Override
            public boolean handleTokenExpired()  {
                return false;
            }
        });
    }

    private void processNotRecvCaptcha() {
        // Acts only on the phone form; on the email form the tap does nothing.
        if (mCurrentFragmentId == FRAGMENT_ID_REGISTER_PHONE && mRegisterPhoneFragment != null) {
            String countryCode = mRegisterPhoneFragment.getAccountInfoCountry();
            String mPhoneNumber = mRegisterPhoneFragment.getAccountInfoPhone();
            // A +86 code gets the plain not-received notice; any other code, such as +44, gets the
            // mail-fill variant, which also receives the code and the typed number.
            if (countryCode.equals("+86")) {
                HandleErrorHelper.showNotRecvCaptcha(this);
            } else {
                HandleErrorHelper.showNotRecvCaptchaFillMail(this, countryCode, mPhoneNumber);
            }
        }
    }
}
