package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.GeneralUtil;

public class LoginRequestBody {
    /**
     * Email login: countryCode and phoneNumber stay null.
     */
    public static LoginRequestBody createWithEmail(String email, String password) {
        return new LoginRequestBody(null, null, email, password);
    }

    /**
     * Mobile login: email stays null. countryCode may still carry its leading "+", so it is
     * formatted here.
     */
    public static LoginRequestBody createWithMobile(String countryCode, String phoneNumber, String password) {
        return new LoginRequestBody(GeneralUtil.formatCountryCode(countryCode), phoneNumber, null, password);
    }

    public final String countryCode;
    public final String phoneNumber;
    public final String email;
    public final String password;

    private LoginRequestBody(String countryCode, String phoneNumber, String email, String password) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.password = password;
    }
}
