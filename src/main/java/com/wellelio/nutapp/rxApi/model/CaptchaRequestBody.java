/*
 * Builds immutable captcha request payloads addressed either to a mobile number or to an email
 * address. The static factories decide which optional fields stay null, and the protected
 * constructor passes the country code through GeneralUtil.formatCountryCode before storing it.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.GeneralUtil;

public class CaptchaRequestBody {
    /**
     * Defaults the notice type to "sms" and leaves email null.
     */
    public static CaptchaRequestBody createWithMobile(String countryCode, String phoneNumber, String captchaType) {
        return new CaptchaRequestBody(GeneralUtil.formatCountryCode(countryCode), phoneNumber, captchaType, "sms", null);
    }

    public static CaptchaRequestBody createWithMobile(String countryCode, String phoneNumber, String captchaType, String noticeType) {
        return new CaptchaRequestBody(GeneralUtil.formatCountryCode(countryCode), phoneNumber, captchaType, noticeType, null);
    }

    /**
     * Keeps the country code and phone number but leaves captchaType and noticeType null, so the
     * email field is what sets this variant apart from the mobile ones.
     */
    public static CaptchaRequestBody createWithEmail(String countryCode, String phoneNumber, String email) {
        return new CaptchaRequestBody(GeneralUtil.formatCountryCode(countryCode), phoneNumber, null, null, email);
    }

    public final String countryCode;
    public final String phoneNumber;
    public final String captchaType;
    public final String noticeType;
    public final String email;

    protected CaptchaRequestBody(String countryCode, String phoneNumber, String captchaType, String noticeType, String email) {
        this.countryCode = GeneralUtil.formatCountryCode(countryCode);
        this.phoneNumber = phoneNumber;
        this.captchaType = captchaType;
        this.noticeType = noticeType;
        this.email = email;
    }
}
