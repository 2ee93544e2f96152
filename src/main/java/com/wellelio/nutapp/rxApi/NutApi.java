package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.rxApi.model.CheckFirmwareVersionRequestBody;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.UpdateNutRequestBody;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Tracker calls made with the user's token (AppRetrofit.getNutApi()).
 */
public interface NutApi {

    /**
     * type "create" binds a new tracker to the user, "update" changes one of the user's trackers.
     */
    @POST("api/{version}/nut/bind/{type}")
    Observable<String> bindNut(
            @Path("version") String version,
            @Path("type") String type,
            @Body UpdateNutRequestBody requestBody
    );

    /**
     * type "create" declares the tracker lost.
     */
    @POST("api/v1/nut/losing/{type}")
    Call<String> declareLosing(
            @Path("type") String type,
            @Body DeclareLosingRequestBody requestBody
    );

    /**
     * Body {"tagId": ...}, made by AppRetrofit.createSingleRequestBody.
     */
    @POST("api/v1/nut/delete")
    Call<String> deleteNut(
            @Body RequestBody requestBody
    );

    /**
     * The newest firmware of the product, as a JSON string in "firmware" at the top level of the
     * response; no "firmware" when there is none.
     */
    @POST("api/v1/nut/firmware")
    Call<String> checkFirmwareVersion(
            @Body CheckFirmwareVersionRequestBody requestBody
    );
}
