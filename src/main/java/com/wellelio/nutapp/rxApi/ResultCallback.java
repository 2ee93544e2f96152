/*
 * Retrofit callback for string bodies that sends each response through AppRetrofit's error check
 * and hands the result to onResult or onError; transport failures become an ApiError through
 * HandleErrorHelper.
 */
package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.ApiError;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class ResultCallback implements Callback<String> {

    @Override
    public void onResponse(Call<String> call, Response<String> response) {
        // The flag from handleTokenExpired tells AppRetrofit whether to deal with token expiry
        // itself. A null result means the body counts as success.
        ApiError error = AppRetrofit.handleApiError(response.body(), handleTokenExpired());
        if (error == null) {
            onResult(response.body());
        } else {
            onError(error);
        }
    }

    /**
     * 默认当出现TokenExpired时由AppRetrofit统一处理
     * @return false 表示外部自己处理
     */
    public boolean handleTokenExpired() {
        return true;
    }

    @Override
    public void onFailure(Call<String> call, Throwable t) {
        t.printStackTrace();
        onError(HandleErrorHelper.handleNetworkError(t));
    }

    public abstract void onResult(String response);
    public abstract void onError(ApiError error);
}
