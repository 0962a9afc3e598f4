/*
 * Retrofit endpoint that posts a login body with caller-supplied headers to customer/login and
 * yields a RetroGetslotToken result.
 */
package com.ut.dr.wai.network;

import androidx.annotation.Keep;

import com.ut.dr.wai.data.model.RetroGetslotToken;

import java.util.Map;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

@Keep
public interface GetslotDataService {
    @POST("customer/login")
    Call<RetroGetslotToken> getLoginToken(@HeaderMap Map<String, String> headers, @Body RequestBody user);
}
