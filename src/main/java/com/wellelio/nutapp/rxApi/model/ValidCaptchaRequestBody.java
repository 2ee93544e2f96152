/*
 * Request body for checking a captcha code the user entered; it adds that code to the fields of
 * the captcha request body it extends, and callers can build only a mobile-number variant.
 */
package com.wellelio.nutapp.rxApi.model;

public class ValidCaptchaRequestBody extends CaptchaRequestBody {

    public final String captcha;

    public static ValidCaptchaRequestBody createWithMobile(
            String countryCode,
            String phoneNumber,
            String captchaType,
            String captcha) {
        // The email argument is always null on this path, and the private constructor keeps
        // callers on this factory.
        return new ValidCaptchaRequestBody(countryCode, phoneNumber, captchaType, null, captcha);
    }

    private ValidCaptchaRequestBody(
            String countryCode,
            String phoneNumber,
            String captchaType,
            String email,
            String captcha) {
        super(countryCode, phoneNumber, captchaType, null, email);
        this.captcha = captcha;
    }

}
