/*
 * Checks how AppRetrofit turns the server's answers into results and ApiError codes from
 * HandleErrorHelper, calling the register, profile and tracker APIs synchronously. The first test
 * covers a successful registration, a duplicate e-mail, an unknown tracker, a null body and a body
 * that is not JSON. In none of those cases is a service started. The second test expires every
 * token on the server. It shows that a ResultCallback reports TOKEN_EXPIRED and starts
 * NutTrackerService with the logout action, while handleApiError with false only reports the code.
 * Each test first registers and logs a user in through registerAndLogin.
 */
package com.wellelio.nutapp.rxApi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.DeclareLosingRequestBody;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;
import com.wellelio.nutapp.service.NutTrackerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;

/**
 * AppRetrofit's reading of the server's {ret, data, error} answers, against the stand-in server:
 * success, the classes of error as ApiError, and an expired token that logs the user out.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRetrofitTest extends ServerTestBase {
    /**
     * blockingFirst returns the raw response body; registering the same e-mail twice gives the
     * error body the first test checks.
     */
    private static String register(String email) {
        return AppRetrofit.getAuthLoginApi()
                .register("email", RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst();
    }

    /** As RegisterActivity: register, then fetch the profile with the new token, and log in. */
    private static void registerAndLogin(String email) {
        String response = register(email);
        // A null ApiError means the answer was a success.
        assertNull(AppRetrofit.handleApiError(response, true));
        String token = AppRetrofit.parseResponseToJson(response).optString("access_token");
        // The profile is fetched with the new token in a Basic header, as the app sends it.
        String profile = AppRetrofit.getAuthLoginApi().getUser("Basic " + token).blockingFirst();
        User user = GsonHelper.getClassFromJsonString(
                AppRetrofit.parseResponseToJson(profile).optString("user"), User.class);
        // The profile's token must match the one registration returned, so the user stored in
        // MyUserManager carries it.
        assertEquals(token, user.accessToken);
        MyUserManager.getInstance().setUser(user);
    }

    @Test
    public void successAndErrorsOfEachClass() throws Exception {
        registerAndLogin("owner@test.example");

        // The address was registered by registerAndLogin just before, so the server answers
        // EMAIL_REGISTERED with a message.
        ApiError taken = AppRetrofit.handleApiError(register("owner@test.example"), true);
        assertEquals(HandleErrorHelper.EMAIL_REGISTERED, taken.errorCode);
        assertFalse(TextUtils.isEmpty(taken.errorMsg));

        // execute() runs the call on the test thread; tag id "unknown" was never bound, so the
        // server answers NUT_NOT_EXIST.
        String missing = AppRetrofit.getNutApi()
                .deleteNut(AppRetrofit.createSingleRequestBody("tagId", "unknown")).execute().body();
        assertEquals(HandleErrorHelper.NUT_NOT_EXIST, AppRetrofit.handleApiError(missing, true).errorCode);

        // A null body maps to ERROR_SERVER_DOWN, and a body that is not JSON maps to
        // ERROR_JSON_EXCEPTION.
        assertEquals(HandleErrorHelper.ERROR_SERVER_DOWN, AppRetrofit.handleApiError(null, true).errorCode);
        assertEquals(HandleErrorHelper.ERROR_JSON_EXCEPTION, AppRetrofit.getApiError("<html>").errorCode);
        // None of these errors starts a service, so no logout was asked for.
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void expiredTokenLogsOutUnlessTheCallerHandlesIt() throws Exception {
        registerAndLogin("expired@test.example");
        // From here the server refuses the logged-in user's token.
        sServer.expireTokens();

        // A one-element array, so the anonymous callback can hand its result back to the test.
        final ApiError[] error = new ApiError[1];
        Call<String> call = AppRetrofit.getNutApi().declareLosing("create", new DeclareLosingRequestBody("t1", null));
        // onResponse is called directly with the executed response rather than through enqueue, so
        // the callback has run before the assertions.
        new ResultCallback() {
            @Override
            public void onResult(String response) {
            }

            @Override
            public void onError(ApiError apiError) {
                error[0] = apiError;
            }
        }.onResponse(call, call.execute());
        assertEquals(HandleErrorHelper.TOKEN_EXPIRED, error[0].errorCode);
        // The expired token makes ResultCallback start NutTrackerService with the logout action.
        Intent logout = shadowOf(app()).getNextStartedService();
        assertEquals("com.wellelio.action.logout", logout.getAction());
        assertEquals(NutTrackerService.class.getName(), logout.getComponent().getClassName());

        String response = AppRetrofit.getNutApi()
                .declareLosing("create", new DeclareLosingRequestBody("t1", null)).execute().body();
        // With false, handleApiError still reports TOKEN_EXPIRED but starts no service, as the
        // next assertion checks.
        assertEquals(HandleErrorHelper.TOKEN_EXPIRED, AppRetrofit.handleApiError(response, false).errorCode);
        assertNull(shadowOf(app()).getNextStartedService());
    }
}
