/*
 * Builds the body of an account registration in one of two shapes. The constructor is private, so
 * the two factories are the only way to make one. Each factory fills its own fields and leaves the
 * others null.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.GeneralUtil;

public class RegisterRequestBody {
    /**
     * Email account: countryCode, phoneNumber and captcha stay null.
     */
    public static RegisterRequestBody createWithEmail(String email, String password) {
        return new RegisterRequestBody(null, null, null, email, password);
    }

    /**
     * Mobile account, with the captcha texted to that number; email stays null.
     */
    public static RegisterRequestBody createWithMobile(String countryCode, String phoneNumber, String captcha, String password) {
        // The country code passes through GeneralUtil.formatCountryCode, as in the mobile login
        // body. The number and the captcha are passed as given.
        return new RegisterRequestBody(GeneralUtil.formatCountryCode(countryCode), phoneNumber, captcha, null, password);
    }

    public final String countryCode;
    public final String phoneNumber;
    public final String captcha;
    public final String email;
    public final String password;

    private RegisterRequestBody(String countryCode, String phoneNumber, String captcha, String email, String password) {
        this.countryCode = countryCode;
        this.phoneNumber = phoneNumber;
        this.captcha = captcha;
        this.email = email;
        this.password = password;
    }
}
