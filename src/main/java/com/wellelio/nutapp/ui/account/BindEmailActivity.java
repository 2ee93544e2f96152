/*
 * Lets the user bind an email to the account and get a verification mail for it. The field starts
 * with the stored user's email. Submit checks the trimmed text with PatternUtils.isMail, and only
 * a valid address is posted to the account API's bindEmail. A loading dialog covers the request.
 * Success shows a one-button dialog that closes the screen, and failure shows the server's error
 * message.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.fragment.dialog.EasyDialog;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.ToastUtils;

import java.util.HashMap;

/**
 * 绑定/验证邮箱
 * Started with bind_type 102 by the list's banner while the account's email is not verified.
 * The address shown (the account's own, or another one typed) is bound to the account and a
 * verification mail sent to it.
 */
public class BindEmailActivity extends BaseActivity implements View.OnClickListener {
    private EditText etMail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_mail);
        setDefaultTitle(R.string.title_activity_send_mail);

        etMail = findViewById(R.id.et_mail);
        // With no stored user the field starts empty, and the address has to be typed.
        User user = MyUserManager.getInstance().getUser();
        if (user != null) {
            etMail.setText(user.getEmail());
        }
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // Trimming keeps stray spaces from typing or pasting from failing the pattern check or
            // reaching the server.
            String mail = etMail.getText().toString().trim();
            // An invalid address only shows a warning; no request is made.
            if (!PatternUtils.isMail(mail)) {
                ToastUtils.showWarn(this, R.string.toast_email_error);
                return;
            }
            executeBindEmail(mail);
        }
    }

    private void executeBindEmail(String mail) {
        HashMap<String, String> params = new HashMap<>();
        params.put("email", mail);
        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi().bindEmail(params).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                // Both callbacks hide the loading dialog first, or it would stay over the screen.
                LoadingDialogFragment.hide(BindEmailActivity.this);
                // The activity finishes only when the user taps the dialog's button, so the notice
                // about the sent mail is seen first.
                EasyDialog.singleRightBtn(BindEmailActivity.this, R.string.dtitle_email_send,
                        R.string.dmsg_email_send, R.string.dbtn_iknow, (fragment, which) -> finish())
                        .show(BindEmailActivity.this);
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(BindEmailActivity.this);
                HandleErrorHelper.showApiErrorMsg(BindEmailActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }
}
