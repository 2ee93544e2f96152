package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import cn.bingerz.android.countrycodepicker.CountryCode;
import cn.bingerz.android.countrycodepicker.CountryCodePicker;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.rxApi.model.ValidCaptchaRequestBody;
import com.wellelio.nutapp.rxApi.service.AuthLoginService;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.ui.settings.PermissionGuideActivity;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.PrefUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

import io.reactivex.Observable;

import java.util.HashMap;

/**
 * 登录Activity
 * Log-in with email or phone, registration and the phone password reset, each a fragment in
 * fl_frame_container. A log-in or registration stores the user and returns RESULT_OK.
 */
public class LoginActivity extends BaseAccountActivity implements View.OnClickListener {
    private LoginWithPhoneFragment mLoginWithPhoneFragment;
    private LoginWithEmailFragment mLoginWithEmailFragment;
    private RegisterWithPhoneFragment mRegisterWithPhoneFragment;
    private RegisterWithEmailFragment mRegisterWithEmailFragment;
    private ResetWithPhoneFragment mResetWithPhoneFragment;
    private Fragment mCurrentFragment;
    private View btnSubmit;     // the reset form has no button of its own

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setDefaultTitle(R.string.title_activity_login);
        initView();
    }

    private void initView() {
        mLoginWithPhoneFragment = new LoginWithPhoneFragment();
        mLoginWithEmailFragment = new LoginWithEmailFragment();
        mRegisterWithPhoneFragment = new RegisterWithPhoneFragment();
        mRegisterWithEmailFragment = new RegisterWithEmailFragment();
        mResetWithPhoneFragment = new ResetWithPhoneFragment();

        btnSubmit = findViewById(R.id.btn_submit);
        btnSubmit.setOnClickListener(this);
        showFirstFragment();
    }

    /**
     * As in RegisterActivity, the phone form comes first where phone accounts are enabled.
     */
    protected void showFirstFragment() {
        if (TargetUtils.isEnablePhoneAccount(this)) {
            gotoLoginPhoneFragment();
        } else {
            gotoLoginEmailFragment();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_submit && mCurrentFragment == mResetWithPhoneFragment) {
            mResetWithPhoneFragment.resetHandler();
        }
    }

    private void showFragment(Fragment fragment) {
        hideSoftInput();
        mCurrentFragment = fragment;
        switchFragment(fragment);
        btnSubmit.setVisibility(fragment == mResetWithPhoneFragment ? View.VISIBLE : View.GONE);
    }

    /**
     * A form already shown before rereads the saved account, e.g. the number of a reset password.
     */
    public void gotoLoginPhoneFragment() {
        showFragment(mLoginWithPhoneFragment);
        if (mLoginWithPhoneFragment.getView() != null) {
            mLoginWithPhoneFragment.updateAccountInfo();
        }
    }

    public void gotoLoginEmailFragment() {
        showFragment(mLoginWithEmailFragment);
        if (mLoginWithEmailFragment.getView() != null) {
            mLoginWithEmailFragment.updateAccountInfo();
        }
    }

    public void gotoRegister() {
        if (TargetUtils.isEnablePhoneAccount(this)) {
            gotoRegisterPhoneFragment();
        } else {
            gotoRegisterEmailFragment();
        }
    }

    public void gotoRegisterPhoneFragment() {
        showFragment(mRegisterWithPhoneFragment);
    }

    public void gotoRegisterEmailFragment() {
        showFragment(mRegisterWithEmailFragment);
    }

    /**
     * The phone forms pass the country text and the number, the email forms only the email. An
     * email account is sent a mail to set its password; a phone account gets the reset form.
     */
    public void gotoResetPassword(String countryCode, String phoneNumber, String email) {
        if (email != null) {
            executeResetPasswordByEmail(email);
            return;
        }
        mResetWithPhoneFragment.mCountry = GeneralUtil.formatCountryCode(countryCode);
        mResetWithPhoneFragment.mPhone = phoneNumber;
        showFragment(mResetWithPhoneFragment);
    }

    /**
     * Google sign-in is a sign-in service of Play services, which this build does not carry. The
     * forms show its button only where Play services are available, and this build's flavour
     * turns third-party log-in off (TargetUtils.isShowThirdLogin), so a tap starts nothing.
     */
    public void loginWithGoogle() {
    }

    /**
     * Where log-in or registration needs it, the permission guide comes first; the form's own
     * handler goes on from onActivityResult.
     */
    public void gotoPermissionGuide() {
        pushActivityForResult(new Intent(this, PermissionGuideActivity.class), REQUEST_CODE_PERMISSION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 604) {
            // The country code picker: the chosen code goes to the phone form on screen.
            CountryCode countryCode = data != null ? data.getParcelableExtra(CountryCodePicker.EXTRA_CODE) : null;
            if (countryCode != null) {
                String code = countryCode.getCountryCodeStr();
                if (mCurrentFragment == mLoginWithPhoneFragment) {
                    mLoginWithPhoneFragment.updateCountryCode(code);
                } else if (mCurrentFragment == mRegisterWithPhoneFragment) {
                    mRegisterWithPhoneFragment.updateCountryCode(code);
                } else if (mCurrentFragment == mResetWithPhoneFragment) {
                    mResetWithPhoneFragment.updateCountryCode(code);
                }
            }

        } else if (requestCode == REQUEST_CODE_PERMISSION) {
            // As in RegisterActivity, the request goes on for any result code from the guide.
            if (mCurrentFragment == mLoginWithPhoneFragment) {
                mLoginWithPhoneFragment.loginHandler();
            } else if (mCurrentFragment == mLoginWithEmailFragment) {
                mLoginWithEmailFragment.loginHandler();
            } else if (mCurrentFragment == mRegisterWithPhoneFragment) {
                mRegisterWithPhoneFragment.registerHandler();
            } else if (mCurrentFragment == mRegisterWithEmailFragment) {
                mRegisterWithEmailFragment.registerHandler();
            }
            PrefUtils.saveUserDeniedLocation(this, GeneralUtil.isLocationDenied(this));
        }
    }

    /**
     * The email of the account stored on this phone, if any.
     */
    public String getEmail() {
        User user = MyUserManager.getInstance().getUser();
        return user != null ? user.getEmail() : null;
    }

    /**
     * 登录账号并获取用户信息
     */
    public void executeLogin(String loginType, LoginRequestBody requestBody) {
        hideSoftInput();
        Observable<String> observable = AppRetrofit.getAuthLoginApi().login(loginType, requestBody);
        executeAccount(loginType, observable, false);
    }

    /**
     * As RegisterActivity.tryGetCaptcha: once the server has refused more codes, only the limit
     * message shows.
     */
    public void executeGetCaptchaSafety(String countryCode, String phoneNumber, String captchaType) {
        if (mRequestCaptchaLimit) {
            HandleErrorHelper.showRetryCaptchaLimit(this);
        } else {
            executeGetCaptchaSafety(CaptchaRequestBody.createWithMobile(countryCode, phoneNumber, captchaType));
        }
    }

    @Override
    protected void onCaptchaSent(boolean isSms) {
        if (mCurrentFragment == mRegisterWithPhoneFragment) {
            mRegisterWithPhoneFragment.updateRetryCaptchaStatus();
        } else if (mCurrentFragment == mResetWithPhoneFragment) {
            mResetWithPhoneFragment.updateRetryCaptchaStatus();
        }
    }

    /**
     * The code is checked first, then the password set; the number is saved for the log-in.
     */
    public void executeResetPassword(final String countryCode, final String phoneNumber,
                                     final String password, final String captcha) {
        hideSoftInput();
        LoadingDialogFragment.show(this);
        AppRetrofit.getAuthLoginApi().validCaptcha(ValidCaptchaRequestBody.createWithMobile(countryCode,
                phoneNumber, AuthLoginService.CAPTCHA_TYPE_RESET_PASSWORD, captcha))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        ResetPasswordRequestBody requestBody = new ResetPasswordRequestBody(countryCode,
                                phoneNumber, captcha, password, password);
                        AppRetrofit.getAuthLoginApi().resetPassword(requestBody).enqueue(new ResultCallback() {
                            @Override
                            public void onResult(String response) {
                                LoadingDialogFragment.hide(LoginActivity.this);
                                ToastUtils.showWarn(LoginActivity.this, R.string.toast_reset_password_success);
                                savePhoneNumber(countryCode, phoneNumber);
                                onResetPassword();
                            }

                            @Override
                            public void onError(ApiError error) {
                                LoadingDialogFragment.hide(LoginActivity.this);
                                showApiErrorTips(error);
                            }
                        });
                    }

                    @Override
                    public void onError(ApiError error) {
                        LoadingDialogFragment.hide(LoginActivity.this);
                        showApiErrorTips(error);
                    }
                });
    }

    /**
     * Back to the phone form, to log in with the new password.
     */
    protected void onResetPassword() {
        gotoLoginPhoneFragment();
    }

    private void executeResetPasswordByEmail(String email) {
        if (!PatternUtils.isMail(email)) {
            ToastUtils.show(this, R.string.toast_email_error);
            return;
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("email", email);
        LoadingDialogFragment.show(this);
        AppRetrofit.getAuthLoginApi().modifyPasswordByEmail(params).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                LoadingDialogFragment.hide(LoginActivity.this);
                ToastUtils.showWarn(LoginActivity.this, R.string.send_mail_submit_success);
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(LoginActivity.this);
                showApiErrorTips(error);
            }
        });
    }
}
