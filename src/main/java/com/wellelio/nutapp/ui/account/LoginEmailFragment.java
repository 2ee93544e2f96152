/*
 * Shows an email and password form inside LoginActivity, prefilled with the email the activity
 * holds, and turns the fields into a login request when asked. onCreateView inflates the layout,
 * binds the fields in initView and only then fills the email through updateAccountInfo, so the
 * fields exist before they are written. Taps on the links are passed to the activity.
 * getLoginRequestBody shows a toast and returns null when the input fails a check, and leaves
 * sending the request to the caller.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class LoginEmailFragment extends BaseFragment implements View.OnClickListener {
    private EditText etEmail, etPassword;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_email, container, false);

        initView(view);
        updateAccountInfo();
        return view;
    }

    private void initView(View view) {
        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);

        view.findViewById(R.id.tv_forget_password).setOnClickListener(this);

        TextView tvLoginWithPhone = view.findViewById(R.id.tv_login_with_phone);
        tvLoginWithPhone.setOnClickListener(this);
        // The phone-login link shows only when phone accounts are enabled; INVISIBLE keeps its
        // space in the layout, where GONE would collapse it.
        if (TargetUtils.isEnablePhoneAccount(getActivity())) {
            tvLoginWithPhone.setVisibility(View.VISIBLE);
            tvLoginWithPhone.setOnClickListener(this);
        } else {
            tvLoginWithPhone.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Public so the activity can refill the field later; a missing activity returns early, and an
     * empty stored email leaves the field as it is.
     */
    public void updateAccountInfo() {
        LoginActivity activity = (LoginActivity) getActivity();
        if (activity == null) {
            return;
        }
        String email = activity.getEmail();
        if (!TextUtils.isEmpty(email)) {
            etEmail.setText(email);
        }
    }

    @Override
    public void onClick(View view) {
        LoginActivity activity = (LoginActivity) getActivity();
        switch (view.getId()) {
            case R.id.tv_forget_password: {
                if (activity != null && etEmail != null) {
                    // Reset-password gets no country code or number, only the trimmed email text,
                    // which may be empty.
                    activity.gotoResetPassword(null, null, etEmail.getText().toString().trim());
                }
                break;
            }
            case R.id.tv_login_with_phone: {
                if (activity != null) {
                    activity.gotoLoginPhoneFragment();
                }
                break;
            }
        }
    }

    /**
     * The email is checked before the password, so only one toast shows; an empty email returns
     * null with the email toast even when a password is filled in. The password is trimmed, so "
     * " counts as empty.
     */
    public LoginRequestBody getLoginRequestBody() {
        LoginActivity activity = (LoginActivity) getActivity();
        String email = etEmail.getText().toString().trim();
        String password = etPassword.getText().toString().trim();
        if (TextUtils.isEmpty(email) || !PatternUtils.isMail(email)) {
            ToastUtils.show(activity, R.string.toast_email_error);
            return null;
        }
        if (TextUtils.isEmpty(password)) {
            ToastUtils.showWarn(activity, R.string.login_empty_pwd);
            return null;
        }
        return LoginRequestBody.createWithEmail(email, password);
    }
}
