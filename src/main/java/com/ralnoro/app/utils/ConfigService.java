package com.ralnoro.app.utils;

import com.ralnoro.app.models.ConfigResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The config server: it checks the signed token and answers the app's mode and site URL.
 */
public interface ConfigService {

    @FormUrlEncoded
    @POST("config")
    Call<ConfigResponse> checkConfig(@Field("token") String token,
                                     @Field("userAgent") String userAgent,
                                     @Field("model") String model,
                                     @Field("manufacturer") String manufacturer,
                                     @Field("hardware") String hardware);
}
