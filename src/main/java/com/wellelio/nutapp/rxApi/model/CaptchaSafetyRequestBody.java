/*
 * Builds captcha request payloads whose phone number and captcha type are first passed through
 * AESUtils.encryptPostParam with gt as the first argument. The same gt value is also stored
 * unchanged in its own field. Country code and notice type never go through that call. The
 * constructor formats the country code via GeneralUtil and stores every other value as given.
 */
package com.wellelio.nutapp.rxApi.model;

import com.wellelio.nutapp.util.AESUtils;
import com.wellelio.nutapp.util.GeneralUtil;

public class CaptchaSafetyRequestBody {

    /**
     * Behaves like the five-argument overload with noticeType fixed to "sms".
     */
    public static CaptchaSafetyRequestBody createWithMobile(String gt, String countryCode, String phoneNumber, String captchaType) {
        final String encryptedPhoneNumber = AESUtils.encryptPostParam(gt, phoneNumber);
        final String encryptedCaptchaType = AESUtils.encryptPostParam(gt, captchaType);

        return new CaptchaSafetyRequestBody(countryCode, encryptedPhoneNumber, encryptedCaptchaType, "sms", gt);
    }

    public static CaptchaSafetyRequestBody createWithMobile(String gt, String countryCode, String phoneNumber, String captchaType, String noticeType) {
        final String encryptedPhoneNumber = AESUtils.encryptPostParam(gt, phoneNumber);
        final String encryptedCaptchaType = AESUtils.encryptPostParam(gt, captchaType);

        return new CaptchaSafetyRequestBody(countryCode, encryptedPhoneNumber, encryptedCaptchaType, noticeType, gt);
    }

    public final String countryCode;
    public final String phoneNumber;
    public final String captchaType;
    public final String noticeType;
    public final String gt;

    /**
     * Expects phoneNumber and captchaType to have already been processed by the factories, and
     * stores them unchanged.
     */
    protected CaptchaSafetyRequestBody(String countryCode, String phoneNumber, String captchaType, String noticeType, String gt) {
        this.countryCode = GeneralUtil.formatCountryCode(countryCode);
        this.phoneNumber = phoneNumber;
        this.captchaType = captchaType;
        this.noticeType = noticeType;
        this.gt = gt;
    }
}
