/*
 * Declares the backend's HTTP calls as a Retrofit interface, and ApiEndPointHandler.getApiService
 * turns it into a working client. Relative paths resolve against that client's base URL, while
 * methods taking @Url send requests to whatever URL the caller passes. Most calls take a query or
 * form map built by ApiEndPointHandler's parameter helpers. Typed responses need the Gson
 * converter; Call<ResponseBody> methods return the raw body.
 */
package it.valvatec.rest;

import it.valvatec.rest.model.arretrati.ArretratiResponse;
import it.valvatec.rest.model.arricchimenti.EnrichmentsResponse;
import it.valvatec.rest.model.device_status.DeviceStatus;
import it.valvatec.rest.model.edicola.EdicolaResponse;
import it.valvatec.rest.model.menu.MenuResponse;
import it.valvatec.rest.model.news.NewsResponse;
import it.valvatec.rest.model.ricerca.RicercaResponse;
import it.valvatec.rest.model.socialLogin.PostSocialOauthTokenRequest;
import it.valvatec.rest.model.socialLogin.postSocialOauthTokenResponse;
import it.valvatec.rest.response.KabotoResponse;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.HTTP;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * Every method returns a Retrofit Call, so nothing is sent until the caller runs execute or
 * enqueue on it.
 */
public interface ApiEndpointInterfaces {

    @GET("newsstand")
    Call<EdicolaResponse> getNewsstand(@QueryMap Map<String, String> options);

    @GET("menu")
    Call<MenuResponse> getMenu(@QueryMap Map<String, String> options);

    @GET("device_status")
    Call<DeviceStatus> getDeviceStatus(@QueryMap Map<String, String> options);

    @HTTP(method = "DELETE", path = "device/unbind_mobile", hasBody = true)
    Call<KabotoResponse> unbindDevice(@Body Map<String, String> options);

    /**
     * The full URL comes from the caller and is not joined to the base URL's path.
     */
    @GET
    Call<NewsResponse> getNews(@Url String dynamicUrl);

    @GET("device/refresh-token")
    Call<DeviceStatus> getRefreshToken(@QueryMap Map<String, String> options);

    /**
     * Returns the raw body, so it works even on a client built without converters.
     */
    @GET("auth/newspaper/{newspaper}/edition/{edition}/issue/{issue}")
    Call<ResponseBody> authIssue(@Path("newspaper") String newspaper, @Path("edition") String edition, @Path("issue") String issue, @QueryMap Map<String, String> options);

    @GET("newspaper/{newspaper}/edition/{edition}/issue/{issue}/timone")
    Call<ResponseBody> getTimone(@Path("newspaper") String newspaper, @Path("edition") String edition, @Path("issue") String issue, @QueryMap Map<String, String> options);

    /**
     * The map is sent as form fields instead of query parameters.
     */
    @FormUrlEncoded
    @POST("device/bind")
    Call<KabotoResponse> bindDevice(@FieldMap Map<String, String> options);

    @FormUrlEncoded
    @POST("device_push_reg")
    Call<ResponseBody> registerPush(@FieldMap Map<String, String> options);

    /**
     * The "-" is a literal path segment, sent as written in the page position.
     */
    @GET("newspaper/{newspaper}/edition/{edition}/issue/{issue}/version/{version}/page/-/enrichment")
    Call<EnrichmentsResponse> getEnrichments(@Path("newspaper") String newspaper, @Path("edition") String edition, @Path("issue") String issue, @Path("version") String version, @QueryMap Map<String, String> options);

    /**
     * The edition goes both into the path and into a separate query parameter; start and rows are
     * sent as integers, and string query values left null are omitted by Retrofit.
     */
    @GET("newspaper/{newspaper}/edition/{edition}/search")
    Call<RicercaResponse> getSearch(@Path("newspaper") String newspaper, @Path("edition") String edition, @Query("edition") String edition_query, @Query("words") String words, @Query("from") String from, @Query("to") String to, @Query("strict") String strict, @Query("highlight") String highlight, @Query("start") int start, @Query("rows") int rows, @Query("search_type") String search_type, @QueryMap Map<String, String> options);

    //CONFIGURATION OPTIONS
    @GET("conf/service/{gcm_sender_id}")
    Call<KabotoResponse> getConfServiceSenderId(@Path("gcm_sender_id") String gcmSenderID, @QueryMap Map<String, String> options);

    /**
     * Same path template as the sender-id call above; the segment value alone decides which
     * service is asked for.
     */
    @GET("conf/service/{action}")
    Call<KabotoResponse> getServiceUrl(@Path("action") String action, @QueryMap Map<String, String> options);

    /**
     * The device argument is expected to be one of ApiEndPointHandler's device type strings,
     * "mobile" or "tablet".
     */
    @GET("conf/service/device_type/{device}")
    Call<KabotoResponse> getConfServiceDevice(@Path("device") String device, @QueryMap Map<String, String> options);

    /**
     * Takes the same kind of query map as the other GET calls, typically from getDefaultParams.
     */
    @GET("archive")
    Call<ArretratiResponse> getArretrati(@QueryMap Map<String, String> options);

    //Login
    @POST
    Call<postSocialOauthTokenResponse> logUserWithSocial(@Url String url, @Body PostSocialOauthTokenRequest request);

}
