/*
 * Declares Retrofit endpoints for managing groups and their members, uploading and paging member
 * locations, and binding a device. Requests are only described here: methods returning Observable
 * run on subscription, Call ones on execute or enqueue, and each response body arrives as a raw
 * String.
 */
package com.wellelio.nutapp.rxApi.service;

import com.wellelio.nutapp.rxApi.model.GroupCreateRequestBody;
import com.wellelio.nutapp.rxApi.model.GroupUpdateRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberDeviceRequestBody;
import com.wellelio.nutapp.rxApi.model.MemberLocationRequestBody;

import io.reactivex.Observable;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface GroupMemberService {

    @GET("nut/group/list")
    Observable<String> getGroupList();

    @POST("nut/group/create")
    Observable<String> createGroup(
            @Body GroupCreateRequestBody groupCreateRequestBody
    );

    @POST("nut/group/update")
    Observable<String> updateGroup(
            @Body GroupUpdateRequestBody groupUpdateRequestBody
    );

    /**
     * groupCode is percent-encoded into the path, so a slash inside it would not add an extra
     * segment.
     */
    @GET("nut/group/member/{groupCode}")
    Observable<String> getMemberList(
            @Path("groupCode") String groupCode
    );

    /**
     * Form encoding sends both values as groupCode and userCode form fields instead of a converted
     * body.
     */
    @FormUrlEncoded
    @POST("nut/group/member/remove")
    Call<String> removeGroupMember(
            @Field("groupCode") String groupCode,
            @Field("userCode") String userCode
    );

    /**
     * The whole list is converted into one request body, so several locations go up in a single
     * call.
     */
    @POST("nut/location/app/upload")
    Call<String> uploadLocation(
            @Body List<MemberLocationRequestBody> requestBodyList
    );

    /**
     * pageNo and pageSize select one page of results; both are always sent because int parameters
     * cannot be null.
     */
    @GET("nut/location/app/search")
    Call<String> fetchLocation(
            @Query("deviceCode") String deviceCode,
            @Query("userCode") String userCode,
            @Query("pageNo") int pageNo,
            @Query("pageSize") int pageSize
    );

    /**
     * Joining uses GET with the code in the path, so it needs no body.
     */
    @GET("nut/group/join/{groupCode}")
    Call<String> joinGroup(
            @Path("groupCode") String groupCode
    );

    @POST("nut/device/app/bind")
    Call<String> bindAndUpdateDevice(
            @Body MemberDeviceRequestBody requestBody
    );

}
