/*
 * Builds a Retrofit REST adapter on the server_url string and offers four backend calls: three
 * multipart form POSTs that answer with a RegistrationResponse, and a GET roadblock query. Each
 * public method only wraps the matching Api call. It moves the request onto the subscribeOn
 * scheduler and its result onto the observeOn scheduler, so callers such as RoadblockPresenter
 * choose the threads.
 */
package com.pelrofen.mygalaxy.network;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.RegistrationResponse;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Query;
import retrofit.mime.MultipartTypedOutput;
import rx.Observable;
import rx.Scheduler;

/**
 * Calls the backend at the address of the server_url setting. Each call subscribes on the first
 * scheduler and delivers its result on the second.
 */
public final class ApiClient {

    /**
     * Gson reply to a roadblock request: whether the app is blocked, and whether the device it
     * described is supported.
     */
    public static final class RoadblockResponse {

        /**
         * Gson maps the JSON keys named here; a key missing from the reply leaves its field false.
         */
        @SerializedName("roadblocked")
        public boolean roadblocked;

        @SerializedName("supported")
        public boolean supported;
    }

    /**
     * Retrofit generates the implementation in the constructor, and each path is appended to the
     * endpoint.
     */
    interface Api {
        @POST("/api/register")
        Observable<RegistrationResponse> register(@Body MultipartTypedOutput body);

        @POST("/api/warranty")
        Observable<RegistrationResponse> warranty(@Body MultipartTypedOutput body);

        @POST("/api/profile")
        Observable<RegistrationResponse> profile(@Body MultipartTypedOutput body);

        /**
         * The four arguments become the manufacturer, model, os_version and app_version query
         * parameters, in that order.
         */
        @GET("/api/roadblock")
        Observable<RoadblockResponse> roadblock(@Query("manufacturer") String manufacturer,
                                                @Query("model") String model,
                                                @Query("os_version") String osVersion,
                                                @Query("app_version") String appVersion);
    }

    private final Api api;

    public ApiClient(Context context) {
        // The endpoint is read only once, so a client keeps the address it was built with.
        api = new RestAdapter.Builder()
                .setEndpoint(context.getString(R.string.server_url))
                .build()
                .create(Api.class);
    }

    /**
     * The first-run registration form.
     */
    public Observable<RegistrationResponse> registerProduct(MultipartTypedOutput body,
                                                            Scheduler subscribeOn, Scheduler observeOn) {
        // The returned Observable sends its request when it is subscribed to, so each subscription
        // makes a new call.
        return api.register(body).subscribeOn(subscribeOn).observeOn(observeOn);
    }

    /**
     * The warranty registration form.
     */
    public Observable<RegistrationResponse> submitRegistration(MultipartTypedOutput body,
                                                               Scheduler subscribeOn, Scheduler observeOn) {
        return api.warranty(body).subscribeOn(subscribeOn).observeOn(observeOn);
    }

    /**
     * Sends the profile form to /api/profile with the same scheduling as the two forms above.
     */
    public Observable<RegistrationResponse> saveProfile(MultipartTypedOutput body,
                                                        Scheduler subscribeOn, Scheduler observeOn) {
        return api.profile(body).subscribeOn(subscribeOn).observeOn(observeOn);
    }

    /**
     * Passes the device values straight through to the query and does no checks of its own.
     */
    public Observable<RoadblockResponse> getRoadblock(String manufacturer, String model, String osVersion,
                                                      String appVersion, Scheduler subscribeOn,
                                                      Scheduler observeOn) {
        return api.roadblock(manufacturer, model, osVersion, appVersion)
                .subscribeOn(subscribeOn).observeOn(observeOn);
    }
}
