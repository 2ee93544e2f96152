package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CaptchaSafetyRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.JumpWebViewActivity;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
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

import org.json.JSONObject;

/**
 * What RegisterActivity and LoginActivity share: country picker, terms pages, captcha requests,
 * registration and log-in with the profile fetched and stored afterwards, error tips and the
 * saved phone number.
 */
public abstract class BaseAccountActivity extends BaseActivity {
    public static final int REQUEST_CODE_PERMISSION = 100;
    private static final String SAVE_COUNTRY_CODE = "save_country_code";
    private static final String SAVE_PHONE_NUMBER = "save_phone_number";

    protected int mRequestCaptchaCounter = 0;
    /**
     * Set only by error code 210 in showApiErrorTips and never cleared. Once true, the captcha
     * requests of the screens show the limit message instead of requesting a code.
     */
    protected boolean mRequestCaptchaLimit = false;
    private CountryCodePicker mCountryCodePicker;

    /**
     * Called after a captcha was sent; isSms is false for a voice code.
     */
    protected abstract void onCaptchaSent(boolean isSms);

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
                        LoadingDialogFragment.hide(BaseAccountActivity.this);
                        if (AppRetrofit.isApiReturnSuccess(responseString)) {
                            mRequestCaptchaCounter++;
                            // Any notice type other than "sms" shows a toast before the screen
                            // hears of the sent code.
                            if (requestBody.noticeType.equals("sms")) {
                                onCaptchaSent(true);
                            } else {
                                ToastUtils.show(BaseAccountActivity.this, R.string.send_mail_submit_success);
                                onCaptchaSent(false);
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
                        LoadingDialogFragment.hide(BaseAccountActivity.this);
                    }

                    @Override
                    public void onComplete() {
                        if (isFinishing()) {
                            return;
                        }
                        LoadingDialogFragment.hide(BaseAccountActivity.this);
                    }
                });
    }

    /**
     * 注册账号并获取用户信息
     */
    public void executeRegister(final String registerType, Observable<String> observable) {
        executeAccount(registerType, observable, true);
    }

    /**
     * Registration or log-in, then the profile: the answer's "access_token" fetches the user, who
     * is stored. Only registrations are logged to stats.
     */
    protected void executeAccount(final String type, Observable<String> observable, final boolean isRegister) {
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
                        // A non-null ApiError is shown; a registration is also logged as a
                        // failure, with the response's ret value in the reason string.
                        if (showApiErrorTips(AppRetrofit.handleApiError(responseString, false))) {
                            if (isRegister) {
                                String resultReason = String.format(Locale.getDefault(), "UserRegister:Error(%d)",
                                        NutTrackerApplication.getInstance().getStatsApi().getResponseRet(responseString));
                                statsRegisterResult(type, "value_no", resultReason, beginTime);
                            }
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
                                if (user.mobile != null) {
                                    savePhoneNumber(user.mobile.countryCode, user.mobile.phoneNumber);
                                }
                                if (!isRegister) {
                                    setResult(RESULT_OK);
                                    finish();
                                    return;
                                }
                                statsRegisterResult(type, "value_yes", null, beginTime);

                                // Phone registration finishes at once. Email registration
                                // finishes only when the dialog button is pressed.
                                switch (type) {
                                    case "mobile":
                                        ToastUtils.showWarn(BaseAccountActivity.this, R.string.register_account_success);
                                        finishRegister();
                                        break;

                                    case "email":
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
                        HandleErrorHelper.showApiErrorMsg(BaseAccountActivity.this,
                                apiError.errorCode, apiError.errorMsg);
                        LoadingDialogFragment.hide(BaseAccountActivity.this);

                        if (isRegister) {
                            String resultReason = String.format(Locale.getDefault(), "UserRegister:Error(%d)", apiError.errorCode);
                            statsRegisterResult(type, "value_no", resultReason, beginTime);
                        }
                    }

                    @Override
                    public void onComplete() {
                        if (!isFinishing()) {
                            LoadingDialogFragment.hide(BaseAccountActivity.this);
                        }
                    }
                });
    }

    /**
     * 处理ApiError
     * @return 是否存在错误
     */
    protected boolean showApiErrorTips(ApiError apiError) {
        // Null means no error and returns false. Every non-null error returns true. Code 203 gets
        // its own toast instead of the generic message. Code 210 also blocks further captcha
        // requests.
        if (apiError == null) {
            return false;
        }

        if (apiError.errorCode == HandleErrorHelper.REG_NAME_REPEAT) {
            ToastUtils.show(this, R.string.register_account_registered);
        } else {
            HandleErrorHelper.showApiErrorMsg(this, apiError.errorCode, apiError.errorMsg);

            if (apiError.errorCode == HandleErrorHelper.CAPTCHA_OUT_OF_LIMIT) {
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
     * Stored in "static_config" with the country code formatted the same way as in requests.
     * apply() writes in the background.
     */
    public void savePhoneNumber(String countryCode, String phoneNumber) {
        SharedPreferences.Editor edit = getSharedPreferences("static_config", MODE_PRIVATE).edit();
        edit.putString(SAVE_COUNTRY_CODE, GeneralUtil.formatCountryCode(countryCode));
        edit.putString(SAVE_PHONE_NUMBER, phoneNumber);
        edit.apply();
    }

    /**
     * The saved country code, without "+", or null.
     */
    public String getCountryCode() {
        return getSharedPreferences("static_config", MODE_PRIVATE).getString(SAVE_COUNTRY_CODE, null);
    }

    public String getPhoneNumber() {
        return getSharedPreferences("static_config", MODE_PRIVATE).getString(SAVE_PHONE_NUMBER, null);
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
