/*
 * Asks the server to send a captcha to an email address for the account known by the phone and
 * country passed in the "country" and "mobile" intent extras. On submit, the typed address is
 * validated first, then sent through the auth login API with the "mailCaptcha" type. Success shows
 * a confirmation and closes the screen. An error shows the API message and keeps the screen open
 * so the user can retry.
 */
package com.wellelio.nutapp.ui.account;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

/**
 * 发送邮件
 */
public class SendMailActivity extends BaseActivity implements View.OnClickListener {
    private String mCountry;
    private String mPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);

        setDefaultTitle(R.string.title_activity_send_mail);

        Intent intent = getIntent();
        // Either extra may be missing and read as null.
        mCountry = intent.getStringExtra("country");
        mPhone = intent.getStringExtra("mobile");

        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_submit:
                EditText etMail = findViewById(R.id.et_mail);
                String mail = etMail.getText().toString().trim();
                // A badly formed address shows a warning and sends nothing.
                if (!PatternUtils.isMail(mail)) {
                    ToastUtils.showWarn(this, R.string.toast_email_error);
                    return;
                }

                // With no phone from the intent, submit does nothing and shows no message.
                if (!TextUtils.isEmpty(mPhone)) {
                    executeSubmitMail(mCountry, mPhone, mail);
                }
                break;
        }
    }

    private void executeSubmitMail(String country, String phone, String mail) {
        // The request is enqueued asynchronously, so onClick returns before any result, and
        // repeated taps can send more than one request.
        AppRetrofit.getAuthLoginApi()
                .getCaptcha("mailCaptcha", CaptchaRequestBody.createWithEmail(country, phone, mail))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        ToastUtils.showWarn(SendMailActivity.this, R.string.send_mail_submit_success);
                        // Finishing only on success leaves the entered address in place after an
                        // error.
                        SendMailActivity.this.finish();
                    }

                    @Override
                    public void onError(ApiError error) {
                        HandleErrorHelper.showApiErrorMsg(SendMailActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }
}
