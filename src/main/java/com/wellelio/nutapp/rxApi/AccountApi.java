package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyProfileRequestBody;
import com.wellelio.nutapp.rxApi.model.ModifyUserRequestBody;

import java.util.HashMap;
import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Query;

/**
 * Account calls made with the user's token (AppRetrofit.getAccountApi()).
 */
public interface AccountApi {

    /**
     * The newest app version: versionName, versionCode, forceUpdate, noticeEnable, appType,
     * description and downloadUrl at the top level of the response.
     */
    @GET("api/v1/app/version")
    Call<String> appVersion();

    /**
     * Menus of an app client and business code, as a MenuTip list in "data".
     */
    @GET("api/v1/menu/list")
    Call<String> getMenuList(
            @Query("appClient") String appClient,
            @Query("bizCode") String bizCode
    );

    /**
     * Asks for a login to the MQTT broker for the "topics" given; the broker's fields come at
     * the top level of the response.
     */
    @POST("api/v1/mqtt/token")
    Call<String> getMQTTToken(
            @Body HashMap<String, List<String>> params
    );

    @PUT("api/v1/user/profile")
    Call<String> modifyProfile(
            @Body ModifyProfileRequestBody requestBody
    );

    /**
     * Binds the "email" given to the account and sends it a verification mail; 207 when it is
     * the account's address and already verified, 208 when another account has it.
     */
    @PUT("api/v1/user/email")
    Call<String> bindEmail(
            @Body HashMap<String, String> params
    );

    /**
     * The user's settings (name, gender, alert time, silent Wi-Fi and silent periods) to the
     * same profile.
     */
    @PUT("api/v1/user/profile")
    Call<String> modifyProfile(
            @Body ModifyUserRequestBody requestBody
    );

    /**
     * An empty userUUID removes the caller's own share of the article.
     */
    @POST("api/v1/share/delete")
    Call<String> deleteShared(
            @Body DeleteSharedRequestBody requestBody
    );

    /**
     * Shares the article with the user of the email address or phone number; "data" is that
     * user's share (uuid, name).
     */
    @POST("api/v1/share/invite")
    Call<String> inviteShare(
            @Body InviteShareRequestBody requestBody
    );
}
