/*
 * Immutable password-reset payload carrying the country code, formatted through GeneralUtil, plus
 * the phone number, the SMS captcha, and two password fields, password and plainPassword, stored
 * exactly as passed.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.GeneralUtil;

public class ResetPasswordRequestBody {
    public final String countryCode;
    public final String phoneNumber;
    public final String smsCaptcha;
    public final String password;
    public final String plainPassword;

    public ResetPasswordRequestBody(String countryCode, String phoneNumber, String smsCaptcha, String password, String plainPassword) {
        this.countryCode = GeneralUtil.formatCountryCode(countryCode);
        this.phoneNumber = phoneNumber;
        this.smsCaptcha = smsCaptcha;
        this.password = password;
        this.plainPassword = plainPassword;
    }
}
