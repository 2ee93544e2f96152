/*
 * Declares one Retrofit endpoint that posts a batch of sync messages as a single list body,
 * alongside string constants for location types and business types.
 */
package com.wellelio.nutapp.rxApi.service;

import com.wellelio.nutapp.rxApi.model.UploadSyncMsgReqBody;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface SyncService {

    String LOCATION_TYPE_ARTICLE_FOUND = "FOUND_ARTICLE";
    String LOCATION_TYPE_ARTICLE_CONNECT = "CONNECT_ARTICLE";
    String LOCATION_TYPE_APP_LOCATION = "APP_LOCATION_UPLOAD";

    String BUS_TYPE_ARTICLE = "ARTICLE";
    String BUS_TYPE_APP_LOCATION = "APP_LOCATION";

    @POST("nut/device/app/sync/msg")
    Call<String> uploadSyncMsg(
            @Body List<UploadSyncMsgReqBody> bodyList
    );


}
