/*
 * Retrofit call that fetches one OAuth credential; MicroServiceCredentialManager fills launcherId
 * with the app's package name and sends the token through the client's Authorization interceptor.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;

import io.reactivex.Single;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * REST interface to fetch OAuth credentials from the micro service.
 */
public interface OAuthCredentialService {

    @GET("/api/v1/config/oauth/get")
    Single<OAuthCredential> fetchOAuthCredential(
            @Query("launcherId") String launcherId,
            @Query("appId") String appId,
            @Query("oauthId") String oauthId);
}
