/*
 * Builds Retrofit clients for the backend and the common parameter maps that requests carry.
 * getApiService reads the stored token from AppSettings, wraps OkHttp with an interceptor that
 * adds a bearer Authorization header and a body-level logging interceptor, and then creates an
 * ApiEndpointInterfaces proxy against the given base URL. The three map builders share app id, app
 * version, environment, device id and device type, and add more fields for auth and push
 * registration.
 */
package it.valvatec.rest;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.google.gson.GsonBuilder;

import it.valvatec.cache.AppSettings;
import it.taldalor.utility.UUIDHandler;
import it.taldalor.utility.Utility;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class ApiEndPointHandler {
    public static final String DEVICE_TYPE_TABLET = "tablet";
    public static final String DEVICE_TYPE_PHONE = "mobile";
    /**
     * Sent as the string "1" in every parameter map below.
     */
    private static final int ENVIRONMENT = 1;

    private static final String TAG = "ApiEndPointHandler";

    /**
     * Uses Params.ENDPOINT with the Gson converter and the RxJava2 call adapter.
     */
    public static ApiEndpointInterfaces getApiService(Context context) {
        return getApiService(context, true, Params.ENDPOINT);
    }

    public static ApiEndpointInterfaces getApiService(Context context, boolean callAdapterConverterFactory, String baseUrl) {
        // The token is read once, when the client is built, and the interceptor captures it, so a
        // service built before login keeps sending the old token or none; build a new service
        // after the token changes.
        final String token = AppSettings.getToken(context);
        //Log
        HttpLoggingInterceptor httpLoggingInterceptor = new HttpLoggingInterceptor();
        httpLoggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
        // Only the body-logging output is masked here; the interceptor below masks its own log
        // line separately.
        httpLoggingInterceptor.redactHeader("Authorization");

        //Client Konfigurator
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .connectTimeout(20, TimeUnit.SECONDS)
                .writeTimeout(20, TimeUnit.SECONDS)
                .readTimeout(20, TimeUnit.SECONDS);
        // Application interceptors run in the order they are added, so this header is already set
        // when the logging interceptor below prints the request.
        httpClientBuilder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request.Builder builder = chain.request().newBuilder();
                // A null token sends no header, while an empty token still sends "Bearer " with
                // nothing after it.
                if (token != null) {
                    builder.header("Authorization", "Bearer " + token);
                }
                Request request = builder.build();
                // log request
                Log.d(TAG, "REQUEST = " + request.toString());
                Log.d(TAG, "HEADER = " + (request.header("Authorization") != null ? "Bearer ***" : null));
                return chain.proceed(request);
            }
        });
        httpClientBuilder.addInterceptor(httpLoggingInterceptor);
        OkHttpClient okHttpClient = httpClientBuilder.build();

        //Retrofit Konfigurator
        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(baseUrl).client(okHttpClient);
        // With false, no converter is added, so only methods returning Call<ResponseBody> without
        // a @Body can be used, since Retrofit converts ResponseBody on its own.
        if (callAdapterConverterFactory) {
            // WorkaroundGson turns a JSON array found where an object is expected into null
            // instead of a parse failure.
            builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().registerTypeAdapterFactory(new WorkaroundGson()).create()));
            builder.addCallAdapterFactory(RxJava2CallAdapterFactory.create());
        }
        return builder.build().create(ApiEndpointInterfaces.class);
    }

    /**
     * On a normal-size screen, devicetype is "mobile"; otherwise it is "tablet".
     */
    public static HashMap<String, String> getDefaultParams(Context mContext) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", mContext.getPackageName());
        map.put("appversion", Utility.getAppVersion(mContext));
        map.put("devicetype", Utility.isNormalScreen(mContext) ? DEVICE_TYPE_PHONE : DEVICE_TYPE_TABLET);
        map.put("environment", String.valueOf(ENVIRONMENT));
        map.put("device_id", UUIDHandler.getDeviceId(mContext));
        return map;
    }

    /**
     * Holds the same fields as getDefaultParams plus marketplace "google".
     */
    public static HashMap<String, String> getParamsAuth(Context mContext) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", mContext.getPackageName());
        map.put("appversion", Utility.getAppVersion(mContext));
        map.put("environment", String.valueOf(ENVIRONMENT));
        map.put("device_id", UUIDHandler.getDeviceId(mContext));
        map.put("devicetype", Utility.isNormalScreen(mContext) ? DEVICE_TYPE_PHONE : DEVICE_TYPE_TABLET);
        map.put("marketplace", "google");
        return map;
    }

    /**
     * Extends the auth fields with device model, default locale such as "en_US", OS name and
     * release, and the push token as given.
     */
    public static HashMap<String, String> getParamsPush(Context mContext, String push_token) {
        HashMap<String, String> map = new HashMap<>();
        map.put("appid", mContext.getPackageName());
        map.put("appversion", Utility.getAppVersion(mContext));
        map.put("environment", String.valueOf(ENVIRONMENT));
        map.put("device_id", UUIDHandler.getDeviceId(mContext));
        map.put("devicetype", Utility.isNormalScreen(mContext) ? DEVICE_TYPE_PHONE : DEVICE_TYPE_TABLET);
        map.put("marketplace", "google");
        map.put("devicemodel", UUIDHandler.getDeviceName());
        map.put("devicelang", Locale.getDefault().toString());
        map.put("osname", "Android");
        map.put("osversion", Build.VERSION.RELEASE);
        map.put("push_token", push_token);
        return map;
    }

}
