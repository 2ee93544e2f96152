/*
 * Declares Retrofit endpoints for fetching a storage security token and for uploading a file as a
 * multipart form, with constants naming file types.
 */
package com.wellelio.nutapp.rxApi.service;

import io.reactivex.Observable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import okhttp3.MultipartBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Query;

public interface UploadFileService {

    String FILE_AVATAR = "AVATAR";
    String FILE_ARTICLE_IMAGE = "ARTICLE_IMG";
    String FILE_LOG = "LOG";

    @Retention(RetentionPolicy.SOURCE)
    @interface FileType {}

    @GET("api/nut/file/oss/sts")
    Call<String> getSecurityToken(
            @Query("sysCode") String sysCode,
            @Query("moduleCode") String moduleCode
    );

    @Multipart
    @POST("api/v2/file/secure/upload")
    Observable<String> uploadFile(
            @Part("tagId") String tagId,
            @Part("fileType") String fileType,
            @Part MultipartBody.Part file
    );

}
