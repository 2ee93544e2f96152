/*
 * Email registration form hosted by RegisterActivity: it reads the email and password fields,
 * validates them, and builds the request body the activity sends. The eye icon toggles whether the
 * password shows as plain text, and a link switches the activity to the phone form when phone
 * accounts are enabled. getRegisterRequestBody re-reads the fields on each call, so it always
 * reflects the current input.
 */
package com.wellelio.nutapp.ui.account;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.ui.fragment.BaseFragment;
import com.wellelio.nutapp.util.PatternUtils;
import com.wellelio.nutapp.util.TargetUtils;
import com.wellelio.nutapp.util.ToastUtils;

public class RegisterEmailFragment extends BaseFragment implements View.OnClickListener {
    private EditText etEmail;
    private EditText etPassword;
    private ImageView ivVisiblePassword;

    /**
     * Filled by getAccountInfo just before validation, holding trimmed copies of the field text.
     */
    private String mEmail;
    private String mPassword;
    private boolean isVisiblePassword = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_register_email, container, false);
        initView(view);
        return view;
    }

    private void initView(View view) {
        etEmail = view.findViewById(R.id.et_email);
        etPassword = view.findViewById(R.id.et_password);

        ivVisiblePassword = view.findViewById(R.id.iv_visible_password);
        ivVisiblePassword.setVisibility(View.VISIBLE);
        ivVisiblePassword.setOnClickListener(this);

        // When phone accounts are disabled the link is INVISIBLE, which keeps its layout space,
        // and it gets no click listener.
        if (TargetUtils.isEnablePhoneAccount(getActivity())) {
            view.findViewById(R.id.tv_register_with_phone).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tv_register_with_phone).setOnClickListener(this);
        } else {
            view.findViewById(R.id.tv_register_with_phone).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        RegisterActivity registerActivity = (RegisterActivity) getActivity();
        switch (view.getId()) {
            case R.id.iv_visible_password:
                // The flag starts false, meaning masked; each tap flips it, and the visible state
                // shows the closed-eye icon while the masked state shows the open-eye one.
                isVisiblePassword = !isVisiblePassword;
                if (isVisiblePassword) {
                    etPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT
                            | EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_close);
                } else {
                    etPassword.setInputType(EditorInfo.TYPE_CLASS_TEXT
                            | EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
                    ivVisiblePassword.setImageResource(R.drawable.ic_list_eye_open);
                }
                break;

            case R.id.tv_register_with_phone:
                if (registerActivity != null) {
                    registerActivity.gotoRegisterPhoneFragment();
                }
                break;
        }
    }

    private void getAccountInfo() {
        if (etEmail != null) {
            mEmail = etEmail.getText().toString().trim();
        }
        if (etPassword != null) {
            // The password is trimmed too, so leading or trailing spaces are dropped before
            // validation and sending.
            mPassword = etPassword.getText().toString().trim();
        }
    }

    public RegisterRequestBody getRegisterRequestBody() {
        RegisterActivity activity = (RegisterActivity) getActivity();
        getAccountInfo();
        // Checks run in order, email format first and then password; the first failure shows its
        // message and returns null, which RegisterActivity treats as no request.
        if (!PatternUtils.isMail(mEmail)) {
            ToastUtils.show(activity, R.string.toast_email_error);
            return null;
        } else if (TextUtils.isEmpty(mPassword)
                || !PatternUtils.isPasswd(mPassword)) {
            HandleErrorHelper.showPasswordFormatError(activity);
            return null;
        } else {
            return RegisterRequestBody.createWithEmail(mEmail, mPassword);
        }
    }
}
