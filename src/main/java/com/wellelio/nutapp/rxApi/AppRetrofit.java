package com.wellelio.nutapp.rxApi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.service.AuthLoginService;
import com.wellelio.nutapp.rxApi.service.GroupMemberService;
import com.wellelio.nutapp.rxApi.service.SyncService;
import com.wellelio.nutapp.rxApi.service.UploadFileService;
import com.wellelio.nutapp.service.NutTrackerService;

import org.json.JSONException;
import org.json.JSONObject;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The REST clients, built on Config.getServerUrl(), and the reading of the server's answers. An
 * answer is the JSON envelope {ret, data, error}: ret 0 is a success, any other ret is an error
 * whose message is in "error". Some calls carry their fields at the top level beside ret.
 */
public class AppRetrofit {
    private static final int RET_SUCCESS = 0;

    private static Retrofit sRetrofit;
    private static Retrofit sClientRetrofit;
    private static String sClientToken;

    private AppRetrofit() {
    }

    private static Retrofit createRetrofit(Interceptor interceptor) {
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .build();
        return new Retrofit.Builder()
                .baseUrl(Config.getServerUrl())
                .client(client)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build();
    }

    private static boolean isOtherServer(Retrofit retrofit) {
        return !retrofit.baseUrl().toString().equals(Config.getServerUrl());
    }

    /**
     * Calls made without the user's token.
     */
    private static synchronized Retrofit getRetrofit() {
        if (sRetrofit == null || isOtherServer(sRetrofit)) {
            sRetrofit = createRetrofit(new HeadersInterceptor());
        }
        return sRetrofit;
    }

    /**
     * Calls made with the logged-in user's token; rebuilt when the token changes.
     */
    private static synchronized Retrofit getClientRetrofit() {
        User user = MyUserManager.getInstance().getUser();
        String token = user != null ? user.accessToken : null;
        if (sClientRetrofit == null || isOtherServer(sClientRetrofit) || !TextUtils.equals(token, sClientToken)) {
            sClientToken = token;
            sClientRetrofit = createRetrofit(new ClientInterceptor(token));
        }
        return sClientRetrofit;
    }

    public static AuthLoginService getAuthLoginApi() {
        return getRetrofit().create(AuthLoginService.class);
    }

    public static AccountApi getAccountApi() {
        return getClientRetrofit().create(AccountApi.class);
    }

    public static NutApi getNutApi() {
        return getClientRetrofit().create(NutApi.class);
    }

    public static GroupMemberService getGroupMemberApi() {
        return getClientRetrofit().create(GroupMemberService.class);
    }

    public static SyncService getSyncApi() {
        return getClientRetrofit().create(SyncService.class);
    }

    public static UploadFileService getUploadFileApi() {
        return getClientRetrofit().create(UploadFileService.class);
    }

    public static boolean isApiReturnSuccess(String response) {
        JSONObject jsonObject = parseResponseToJson(response);
        return jsonObject != null && jsonObject.optInt("ret", -1) == RET_SUCCESS;
    }

    /**
     * The whole answer, envelope included, or null when it is empty or not JSON.
     */
    public static JSONObject parseResponseToJson(String response) {
        if (TextUtils.isEmpty(response)) {
            return null;
        }
        try {
            return new JSONObject(response);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The error of an answer that is not a success: its ret and "error". No answer at all (an
     * HTTP error has no body) gives ERROR_SERVER_DOWN, an answer that is not JSON
     * ERROR_JSON_EXCEPTION.
     */
    public static ApiError getApiError(String response) {
        if (TextUtils.isEmpty(response)) {
            return HandleErrorHelper.handleApiError(HandleErrorHelper.ERROR_SERVER_DOWN, null);
        }
        JSONObject jsonObject = parseResponseToJson(response);
        if (jsonObject == null) {
            return HandleErrorHelper.handleApiError(HandleErrorHelper.ERROR_JSON_EXCEPTION, null);
        }
        return HandleErrorHelper.handleApiError(jsonObject.optInt("ret", HandleErrorHelper.ERROR_UNKNOWN),
                jsonObject.optString("error"));
    }

    /**
     * Null for a success, else the error. When the token has expired (TOKEN_EXPIRED) and
     * handleTokenExpired is true, the expired session is also logged out, as
     * BaseActivity.logout(true) does; with false the caller handles it.
     */
    public static ApiError handleApiError(String response, boolean handleTokenExpired) {
        if (isApiReturnSuccess(response)) {
            return null;
        }
        ApiError error = getApiError(response);
        if (error.errorCode == HandleErrorHelper.TOKEN_EXPIRED && handleTokenExpired) {
            Context context = NutTrackerApplication.getInstance();
            try {
                Intent intent = new Intent(context, NutTrackerService.class);
                intent.setAction("com.wellelio.action.logout");
                context.startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return error;
    }

    /**
     * A JSON body with one field, e.g. {"tagId": "..."}.
     */
    public static RequestBody createSingleRequestBody(String key, String value) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonObject.toString());
    }
}
