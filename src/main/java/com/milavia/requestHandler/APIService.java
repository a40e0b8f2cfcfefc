/*
 * Retrofit interface for the app's HTTP calls. Every method takes the full target address through
 * @Url, so no fixed path is declared here. Responses come back as raw String Observables, and
 * parsing them is left to the caller.
 */
package com.milavia.requestHandler;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface APIService {

    /**
     * Sends the credentials, device id and the two r-fields as form-encoded fields.
     */
    @FormUrlEncoded
    @POST
    Observable<String> login(
            @Url String url,
            @Field("username") String username,
            @Field("pass") String pass,
            @Field("udid") String id,
            @Field("rId") String rId,
            @Field("rLevel") String rLevel);

    @FormUrlEncoded
    @POST
    Observable<String> setPush(
            @Url String url,
            @Field("username") String username,
            @Field("player_id") String player_id,
            @Field("device_type") String device_type,
            @Field("app_id") String app_id);

    @FormUrlEncoded
    @POST
    Observable<String> reset(@Url String url, @Field("username") String username , @Field("pass") String pass);

    /**
     * Plain GET of whatever address is passed, with no form body.
     */
    @GET
    Observable<String> getConfig(@Url String url);
}
