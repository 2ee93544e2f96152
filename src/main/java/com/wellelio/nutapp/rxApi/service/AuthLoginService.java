/*
 * Declares the Retrofit endpoints for sign-in, registration, captcha and password flows, along
 * with the string constants callers pass as path segments or query values. Each method only
 * describes an HTTP request and Retrofit builds the implementation: methods returning Call run
 * when executed or enqueued, while Observable ones run on subscription through an RxJava call
 * adapter. Every response is read as a raw String, so parsing is left to callers. The v1 paths are
 * relative to the base URL, while two v2 paths begin with a slash and resolve from the host root.
 */
package com.wellelio.nutapp.rxApi.service;

import com.wellelio.nutapp.rxApi.model.CaptchaRequestBody;
import com.wellelio.nutapp.rxApi.model.CaptchaSafetyRequestBody;
import com.wellelio.nutapp.rxApi.model.LoginRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.rxApi.model.ResetPasswordRequestBody;
import com.wellelio.nutapp.rxApi.model.ValidCaptchaRequestBody;

import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AuthLoginService {

    /**
     * These values fill the {type} segment of login; one of them contains a slash, which only
     * works because that segment is sent unencoded.
     */
    String LOGIN_TYPE_EMAIL = "email";
    String LOGIN_TYPE_MOBILE = "mobile";
    String LOGIN_TYPE_MOBILE_CODE = "mobile/captcha";
    String LOGIN_TYPE_FACEBOOK = "facebook";
    String LOGIN_TYPE_TWITTER = "twitter";
    String LOGIN_TYPE_GOOGLE  = "google";
    String LOGIN_TYPE_QQ = "qq";
    String LOGIN_TYPE_WEIBO = "weibo";

    /**
     * Source-retention marker with no members: it is dropped at compile time and checks nothing at
     * runtime by itself.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface LoginType {}

    /**
     * Candidate values for the captchaType query parameters of captchaProfile and getTempFactor.
     */
    String CAPTCHA_TYPE_REGISTER = "NUT_REGISTER_ACCOUNT";
    String CAPTCHA_TYPE_RESET_PASSWORD = "NUT_RESET_PASSWORD";
    String CAPTCHA_TYPE_BIND_MOBILE = "BIND_MOBILE";
    String CAPTCHA_TYPE_MOBILE_LOGIN = "MOBILE_LOGIN";
    String CAPTCHA_TYPE_CHANGE_MOBILE_OLD = "MODIFY_MOBILE_OLD";
    String CAPTCHA_TYPE_CHANGE_MOBILE_NEW = "MODIFY_MOBILE_NEW";

    @Retention(RetentionPolicy.SOURCE)
    @interface CaptchaType {}

    /** v1 */

    String GET_CAPTCHA_BY_MOBILE = "captcha";
    String GET_CAPTCHA_BY_EMAIL = "mailCaptcha";

    String NOTICE_TYPE_SMS = "sms";
    String NOTICE_TYPE_TTS = "tts";

    @GET("api/v1/captcha/prop")
    Call<String> captchaProfile(
            @Query("countryCode") String countryCode,
            @Query("phoneNumber") String phoneNumber,
            @Query("captchaType") String captchaType
    );

    @POST("api/v1/captcha/{type}")
    Call<String> getCaptcha(
            @Path("type") String type,
            @Body CaptchaRequestBody requestBody
    );

    /**
     * encoded = true keeps a slash in type, such as mobile/captcha, as a real path separator;
     * without it Retrofit would escape the slash to %2F and request a different URL.
     */
    @POST("api/v1/user/login/{type}")
    Observable<String> login(
            @Path(value = "type", encoded = true) String type,
            @Body LoginRequestBody requestBody
    );

    @POST("api/v1/user/register/{type}")
    Observable<String> register(
            @Path("type") String type,
            @Body RegisterRequestBody requestBody
    );

    /**
     * The map is serialised by the configured converter as the whole request body, so its keys
     * become the field names.
     */
    @PUT("api/v1/user/password/email")
    Call<String> modifyPasswordByEmail(
            @Body HashMap<String, String> params
    );

    /**
     * The token goes into the Authorization header exactly as passed, so any scheme prefix must
     * already be part of it.
     */
    @GET("api/v1/user/profile")
    Observable<String> getUser(
            @Header("Authorization") String token
    );


    /** v2 */

    @POST("/api/v2/captcha/captcha")
    Observable<String> getCaptchaSafety(
        @Body CaptchaSafetyRequestBody requestBody
    );

    /**
     * The leading slash makes Retrofit resolve this path against the host root, ignoring any path
     * in the base URL, unlike the relative v1 paths.
     */
    @GET("/api/v2/captcha/init")
    Observable<String> getTempFactor(
            @Query("countryCode") String countryCode,
            @Query("phoneNumber") String phoneNumber,
            @Query("captchaType") String captchaType
    );

    @POST("api/v2/captcha/validCaptcha")
    Call<String> validCaptcha(
            @Body ValidCaptchaRequestBody requestBody
    );

    @POST("api/v2/user/resetPassword")
    Call<String> resetPassword(
            @Body ResetPasswordRequestBody requestBody
    );

}
