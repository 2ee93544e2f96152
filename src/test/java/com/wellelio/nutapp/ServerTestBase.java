package com.wellelio.nutapp;

import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.model.RegisterRequestBody;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * Base of the tests that run the app against the stand-in server: one server per test class, the
 * app pointed at it, and new accounts on it logged in as the account screens log in.
 */
public abstract class ServerTestBase {
    protected static StandInServer sServer;
    private static int sUsers;

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = new StandInServer(0).start();
        StandInNetwork.install(sServer);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** A new e-mail account, now the app's user: its profile with the token, default switches. */
    protected static User loginNewUser() {
        String email = "user" + (++sUsers) + "@test.example";
        String token = AppRetrofit.parseResponseToJson(AppRetrofit.getAuthLoginApi()
                .register("email", RegisterRequestBody.createWithEmail(email, "secret1")).blockingFirst())
                .optString("access_token");
        User user = GsonHelper.getClassFromJsonString(AppRetrofit.parseResponseToJson(
                AppRetrofit.getAuthLoginApi().getUser("Basic " + token).blockingFirst()).optString("user"), User.class);
        user.initDefaultValue();
        MyUserManager.getInstance().setUser(user);
        return user;
    }
}
