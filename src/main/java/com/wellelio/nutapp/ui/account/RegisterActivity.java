package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CaptchaSafetyRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 注册Activity
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener{
    public static final int REQUEST_CODE_PERMISSION = 100;
    private final int FRAGMENT_ID_REGISTER_PHONE = 10;
    private final int FRAGMENT_ID_REGISTER_EMAIL = 11;

    private RegisterPhoneFragment mRegisterPhoneFragment;
    private RegisterEmailFragment mRegisterEmailFragment;
    private CheckBox cbCheckPrivacy;
    /**
     * Stays 0 until initView. With 0, registerHandler sends nothing and register results trigger
     * no follow-up.
     */
    private int mCurrentFragmentId = 0;
    private int mRequestCaptchaCounter = 0;
    /**
     * Set only by error code 210 in showApiErrorTips and never cleared in this class. Once true,
     * tryGetCaptcha shows the limit message instead of requesting a code.
     */
    private boolean mRequestCaptchaLimit = false;
    private CountryCodePicker mCountryCodePicker;
    private TextView tvNoCode;    // 收不到短信的提示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        setDefaultTitle(R.string.title_activity_register);
        initView();
    }

    private void initView() {
        mRegisterPhoneFragment = new RegisterPhoneFragment();
        mRegisterEmailFragment = new RegisterEmailFragment();

        // The first fragment depends on whether phone accounts are enabled. The other is only
        // shown later through switchFragment.
        if (TargetUtils.isEnablePhoneAccount(this)) {
            addFragment(mRegisterPhoneFragment);
            mCurrentFragmentId = FRAGMENT_ID_REGISTER_PHONE;
        } else {
            addFragment(mRegisterEmailFragment);
            mCurrentFragmentId = FRAGMENT_ID_REGISTER_EMAIL;
        }

        findViewById(R.id.btn_register).setOnClickListener(this);
        cbCheckPrivacy = findViewById(R.id.cb_check_privacy);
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
                // Tapping the row toggles the box, so the label area works as well as the box.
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

    public void gotoRegisterPhoneFragment() {
        mCurrentFragmentId = FRAGMENT_ID_REGISTER_PHONE;
        switchFragment(mRegisterPhoneFragment);
    }

    public void gotoRegisterEmailFragment() {
        mCurrentFragmentId = FRAGMENT_ID_REGISTER_EMAIL;
        switchFragment(mRegisterEmailFragment);
    }

    /**
     * Created on first use and reused on later picks.
     */
    private CountryCodePicker getCountryCodePicker() {
        if (mCountryCodePicker == null) {
            mCountryCodePicker = new CountryCodePicker();
        }
        return mCountryCodePicker;
    }

    public void gotoCountryCode() {
        getCountryCodePicker().start(this);
    }

    public void gotoUseClause() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.URL_USE_CLAUSE);
        pushActivity(intent);
    }

    public void gotoPrivacyAgreement() {
        Intent intent = new Intent(this, JumpWebViewActivity.class);
        intent.putExtra("URL", Config.URL_PRIVACY_AGREEMENT);
        pushActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the country code picker. The chosen code is passed to the phone fragment. A
        // missing intent or code leaves the fragment unchanged.
        if (requestCode == 604) {
            if (data != null) {
                CountryCode countryCode = data.getParcelableExtra(CountryCodePicker.EXTRA_CODE);
                if (countryCode != null && mRegisterPhoneFragment != null) {
                    String code = countryCode.getCountryCodeStr();
                    mRegisterPhoneFragment.updateCountryCode(code);
                }
            }

        } else if (requestCode == REQUEST_CODE_PERMISSION) {
            // Registration continues for any result code from the guide. The location-denied state
            // is saved after the request is started.
            registerHandler();
            PrefUtils.saveUserDeniedLocation(this, GeneralUtil.isLocationDenied(this));

        }
    }

    /**
     * Nothing here waits for the send to finish. mRequestCaptchaCounter only grows in the success
     * branch of executeGetCaptchaSafety, so both checks below see the count from earlier
     * successful sends. They also run when the limit flag blocks this request.
     */
    public void tryGetCaptcha() {
        if (mRequestCaptchaLimit) {
            HandleErrorHelper.showRetryCaptchaLimit(this);
        } else if (mRegisterPhoneFragment != null) {
            executeGetCaptchaSafety(mRegisterPhoneFragment.getCaptchaRequestBody(true));
        }

        // After one earlier successful send, each further tap also asks the captcha profile
        // whether voice codes are offered. After two, the "no code" hint below becomes visible.
        if (mRequestCaptchaCounter >= 1) {
            requestCaptchaProfile();
        }
        if (mRequestCaptchaCounter >= 2 && tvNoCode != null) {
            tvNoCode.setVisibility(View.VISIBLE);
        }
    }

    public void tryVoiceCaptcha() {
        if (mRegisterPhoneFragment != null) {
            executeGetCaptchaSafety(mRegisterPhoneFragment.getCaptchaRequestBody(false));
        }
    }

    private void requestCaptchaProfile() {
        if (mRegisterPhoneFragment != null) {
            String countryCode = mRegisterPhoneFragment.getAccountInfoCountry();
            String phoneNumber = mRegisterPhoneFragment.getAccountInfoPhone();
            executeCaptchaProfile(GeneralUtil.formatCountryCode(countryCode),
                    phoneNumber, "NUT_REGISTER_ACCOUNT");
        }
    }

    /**
     * The privacy box is checked before anything else. If the permission guide is shown,
     * registration continues from onActivityResult instead of here.
     */
    private void prepareRegisterHandler() {
        hideSoftInput();

        if (cbCheckPrivacy != null && !cbCheckPrivacy.isChecked()) {
            ToastUtils.showWarn(this, getString(R.string.please_check_before_register));

        } else if (GeneralUtil.isNeedShowPermissionGuideActivity(this)) {
            pushActivityForResult(new Intent(this, PermissionGuideActivity.class), REQUEST_CODE_PERMISSION);

        } else {
            registerHandler();

        }
    }

    /**
     * Each fragment returns null after showing its own validation message, so nothing is sent
     * then. The type string also picks the stats account type.
     */
    private void registerHandler() {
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
            Observable<String> registerObservable
                    = AppRetrofit.getAuthLoginApi().register(registerType, registerRequestBody);
            if (registerObservable != null) {
                executeRegister(registerType, registerObservable);
            }
        }
    }

    /**
     * Two chained requests. getTempFactor is called first. If it succeeds and carries "data", its
     * "gt" value builds the safety body for getCaptchaSafety. Otherwise the first response is
     * passed on unchanged, so onNext handles it. A success response without "data" therefore
     * counts as a sent code.
     */
    public void executeGetCaptchaSafety(CaptchaRequestBody requestBody) {
        if (requestBody == null) {
            return;
        }
        LoadingDialogFragment.show(this);

        String countryCode = GeneralUtil.formatCountryCode(requestBody.countryCode);
        // Phone number and captcha type are encrypted with the app version code as the first
        // argument. Only the country code goes in plain, after formatting. A null request body
        // returns before the loading dialog is shown.
        String tempFactorPhoneNumber = AESUtils.encryptPostParam(String.valueOf(GeneralUtil.getAppVersionCode()), requestBody.phoneNumber);
        String tempFactorCaptchaType = AESUtils.encryptPostParam(String.valueOf(GeneralUtil.getAppVersionCode()), requestBody.captchaType);
        AppRetrofit.getAuthLoginApi().getTempFactor(countryCode, tempFactorPhoneNumber, tempFactorCaptchaType)
                .subscribeOn(Schedulers.io())
                .flatMap(new Function<String, ObservableSource<String>>() {
                    @Override
                    public ObservableSource<String> apply(String responseString) throws Exception {
                        if (AppRetrofit.isApiReturnSuccess(responseString)) {
                            JSONObject jsonObject = AppRetrofit.parseResponseToJson(responseString);
                            if (jsonObject != null) {
                                JSONObject dataJsonObject = jsonObject.optJSONObject("data");
                                if (dataJsonObject != null) {
                                    String geetestChallenge = dataJsonObject.optString("gt");
                                    CaptchaSafetyRequestBody captchaSafetyRequestBody
                                            = CaptchaSafetyRequestBody.createWithMobile(geetestChallenge,
                                            requestBody.countryCode, requestBody.phoneNumber, requestBody.captchaType);
                                    return AppRetrofit.getAuthLoginApi().getCaptchaSafety(captchaSafetyRequestBody);
                                }
                            }
                        }
                        return Observable.just(responseString);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {

                    }

                    @Override
                    public void onNext(String responseString) {
                        // Responses can arrive after the activity started finishing. All UI work
                        // is then skipped, including hiding the dialog.
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialogFragment.hide(RegisterActivity.this);
                        if (AppRetrofit.isApiReturnSuccess(responseString)) {
                            mRequestCaptchaCounter++;
                            // For "sms", the phone fragment restarts its retry state. Any other
                            // notice type shows a toast and hides the voice-code tips. Both only
                            // touch the phone fragment while it is the current one.
                            if (requestBody.noticeType.equals("sms")) {
                                if (mCurrentFragmentId == FRAGMENT_ID_REGISTER_PHONE && mRegisterPhoneFragment != null) {
                                    mRegisterPhoneFragment.updateRetryCaptchaStatus();
                                }
                            } else {
                                ToastUtils.show(RegisterActivity.this, R.string.send_mail_submit_success);
                                if (mCurrentFragmentId == FRAGMENT_ID_REGISTER_PHONE && mRegisterPhoneFragment != null) {
                                    mRegisterPhoneFragment.hideTryVoiceCodeTips();
                                }
                            }
                        } else {
                            ApiError apiError = AppRetrofit.getApiError(responseString);
                            showApiErrorTips(apiError);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isFinishing()) {
                            return;
                        }
                        ApiError apiError = HandleErrorHelper.handleNetworkError(throwable);
                        showApiErrorTips(apiError);
                        LoadingDialogFragment.hide(RegisterActivity.this);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialogFragment.hide(RegisterActivity.this);
                    }
                });
    }

    /**
     * The result is used only to decide whether to show voice-code tips. Errors are ignored, and
     * token expiry is reported as not handled.
     */
    private void executeCaptchaProfile(String countryCode, String phoneNumber, String captchaType) {
        AppRetrofit.getAuthLoginApi().captchaProfile(countryCode, phoneNumber, captchaType)
                .enqueue(new ResultCallback() {
            @Override
            public void onResult(String responseString) {
                if (isFinishing()) {
                    return;
                }
                JSONObject jsonObject = AppRetrofit.parseResponseToJson(responseString);
                if (jsonObject != null) {
                    try {
                        // A missing "data" object or "ttsEnable" key throws JSONException. That is
                        // caught and printed, so the tips stay hidden.
                        JSONObject dataJsonObject = jsonObject.getJSONObject("data");
                        boolean isTteEnable = dataJsonObject.getBoolean("ttsEnable");
                        if (isTteEnable) {
                            // Posted to the main looper so the fragment is updated on the main
                            // thread, whatever thread onResult runs on.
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

            @Override
            public void onError(ApiError apiError) {
            }

            @Override
            public boolean handleTokenExpired()  {
                return false;
            }
        });
    }

    /**
     * 注册账号并获取用户信息
     */
    private void executeRegister(final String registerType, Observable<String> observable) {
        final long beginTime = CalendarUtils.getTimestampInMillis();    // for Stats

        LoadingDialogFragment.show(this);
        observable.subscribeOn(Schedulers.io()).flatMap(new Function<String, Observable<String>>() {
            @Override
            public Observable<String> apply(String responseString) throws Exception {
                if (AppRetrofit.isApiReturnSuccess(responseString)) {
                    JSONObject jsonObject = AppRetrofit.parseResponseToJson(responseString);
                    if (jsonObject != null) {
                        String accessToken = jsonObject.optString("access_token");
                        return AppRetrofit.getAuthLoginApi().getUser("Basic " + accessToken);
                    }
                }
                return Observable.just(responseString);
            }
        }).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }

                    @Override
                    public void onNext(String responseString) {
                        // A non-null ApiError is shown and logged as a failure, with the
                        // response's ret value in the reason string.
                        if (showApiErrorTips(AppRetrofit.handleApiError(responseString, false))) {
                            String resultReason = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                    NutTrackerApplication.getInstance().getStatsApi().getResponseRet(responseString));
                            statsRegisterResult(registerType, "value_no", resultReason, beginTime);
                            return;
                        }

                        // The "user" field is parsed into a User. If parsing yields null, no
                        // message or stat is produced. The dialog is still hidden in onComplete.
                        JSONObject dataJsonObject = AppRetrofit.parseResponseToJson(responseString);
                        if (dataJsonObject != null) {
                            String userInfoString = dataJsonObject.optString("user");
                            User user = GsonHelper.getClassFromJsonString(userInfoString, User.class);
                            if (user != null) {
                                user.initDefaultValue();
                                MyUserManager.getInstance().setUser(user);
                                statsRegisterResult(registerType, "value_yes", null, beginTime);

                                // Phone registration saves the number and finishes at once. Email
                                // registration finishes only when the dialog button is pressed.
                                switch (mCurrentFragmentId) {
                                    case FRAGMENT_ID_REGISTER_PHONE:
                                        ToastUtils.showWarn(RegisterActivity.this, R.string.register_account_success);

                                        if (user.mobile != null) {
                                            savePhoneNumber(user.mobile.countryCode, user.mobile.phoneNumber);
                                        }

                                        finishRegister();
                                        break;

                                    case FRAGMENT_ID_REGISTER_EMAIL:
                                        showEmailSend();
                                        break;
                                }
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        if (isFinishing()) {
                            return;
                        }
                        ApiError apiError = HandleErrorHelper.handleNetworkError(throwable);
                        HandleErrorHelper.showApiErrorMsg(RegisterActivity.this,
                                apiError.errorCode, apiError.errorMsg);
                        LoadingDialogFragment.hide(RegisterActivity.this);

                        String resultReason = String.format(Locale.getDefault(), "UserRegister:Error(%d)", apiError.errorCode);
                        statsRegisterResult(registerType, "value_no", resultReason, beginTime);
                    }

                    @Override
                    public void onComplete() {
                        if (!isFinishing()) {
                            LoadingDialogFragment.hide(RegisterActivity.this);
                        }
                    }
                });
    }

    /**
     * 处理ApiError
     * @return 是否存在错误
     */
    private boolean showApiErrorTips(ApiError apiError) {
        // Null means no error and returns false. Every non-null error returns true. Code 203 gets
        // its own toast instead of the generic message. Code 210 also blocks further captcha
        // requests.
        if (apiError == null) {
            return false;
        }

        if (apiError.errorCode == 203) {
            ToastUtils.show(this, R.string.register_account_registered);
        } else {
            HandleErrorHelper.showApiErrorMsg(this, apiError.errorCode, apiError.errorMsg);

            if (apiError.errorCode == 210) {
                mRequestCaptchaLimit = true;
            }
        }
        return true;
    }

    protected void showEmailSend() {
        EasyDialog dialog = EasyDialog.singleRightBtn(this, R.string.dtitle_email_send, R.string.dmsg_email_send,
                R.string.dbtn_iknow,
                (fragment, which) -> finishRegister());
        dialog.show(this);
    }

    /**
     * Returns RESULT_OK with "isEmpty" set to true to the caller.
     */
    private void finishRegister() {
        Intent data = new Intent();
        data.putExtra("isEmpty", true);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * For "+86", a plain hint is shown. Other country codes get the variant that also receives the
     * country code and phone number.
     */
    private void processNotRecvCaptcha() {
        if (mCurrentFragmentId == FRAGMENT_ID_REGISTER_PHONE && mRegisterPhoneFragment != null) {
            String countryCode = mRegisterPhoneFragment.getAccountInfoCountry();
            String mPhoneNumber = mRegisterPhoneFragment.getAccountInfoPhone();
            if (countryCode.equals("+86")) {
                HandleErrorHelper.showNotRecvCaptcha(this);
            } else {
                HandleErrorHelper.showNotRecvCaptchaFillMail(this, countryCode, mPhoneNumber);
            }
        }
    }

    /**
     * Stored in "static_config" with the country code formatted the same way as in requests.
     * apply() writes in the background.
     */
    private void savePhoneNumber(String countryCode, String phoneNumber) {
        final String SAVE_COUNTRY_CODE = "save_country_code";
        final String SAVE_PHONE_NUMBER = "save_phone_number";
        SharedPreferences.Editor edit = getSharedPreferences("static_config", MODE_PRIVATE).edit();
        edit.putString(SAVE_COUNTRY_CODE, GeneralUtil.formatCountryCode(countryCode));
        edit.putString(SAVE_PHONE_NUMBER, phoneNumber);
        edit.apply();
    }

    /**
     * Unknown register types are logged as phone. The error reason is added only when non-empty.
     * Both events share the same params, and the duration runs from beginTime to now.
     */
    private void statsRegisterResult(String registerType, String result, String resultReason, long beginTime) {
        final long curTimestampInMillis = CalendarUtils.getTimestampInMillis();
        Map<String, String> params = new HashMap<>();
        params.put("key_result", result);

        switch (registerType) {
            case "mobile":
                params.put("key_account_type", "value_phone");
                break;
            case "email":
                params.put("key_account_type", "value_email");
                break;
            default:
                params.put("key_account_type", "value_phone");
                break;
        }

        if (!TextUtils.isEmpty(resultReason)) {
            params.put("key_error_msg", resultReason);
        }

        // Register Event
        NutTrackerApplication.getInstance().getStatsApi().logEvent("event_register", params);

        // Register Event Duration
        NutTrackerApplication.getInstance().getStatsApi()
                .logEvent("event_register_duration", params, beginTime, curTimestampInMillis);
    }
}
