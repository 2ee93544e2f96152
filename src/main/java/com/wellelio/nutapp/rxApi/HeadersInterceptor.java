/*
 * Rebuilds every outgoing OkHttp request with shared content-type, country, language, platform,
 * client, version and user-agent headers, then calls buildHeader so subclasses can append their
 * own before the request is sent on.
 */
package com.wellelio.nutapp.rxApi;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.TargetUtils;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HeadersInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        builder.addHeader("Content-Type", "application/json")
                .addHeader("Country", GeneralUtil.getCountry(NutTrackerApplication.getInstance()))
                .addHeader("Accept-Language", GeneralUtil.getLanguage(NutTrackerApplication.getInstance()));
        // OkHttp throws IllegalArgumentException for header values with characters it rejects,
        // such as non-ASCII text in a user agent. The failing header and any later ones in this
        // group are skipped, but the request still goes out.
        try {
            builder.addHeader("Platform", GeneralUtil.getSystemTypeName())
                    .addHeader("App-Client", TargetUtils.headerAppClientType())
                    .addHeader("Version-Code", String.valueOf(GeneralUtil.getAppVersionCode()))
                    .addHeader("User-Agent", GeneralUtil.getUserAgent());
        } catch (IllegalArgumentException e){
            e.printStackTrace();
        }
        // Runs after the defaults, and addHeader appends rather than replaces, so a subclass
        // header with the same name is sent as an extra value.
        buildHeader(builder);
        return chain.proceed(builder.build());
    }

    protected void buildHeader(Request.Builder builder){}
}
