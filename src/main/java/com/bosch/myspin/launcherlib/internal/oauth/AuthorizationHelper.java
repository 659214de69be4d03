/*
 * Builds AppAuth authorization and token requests from a provider config and stored credentials,
 * runs them through a new AuthorizationService on each call, and reads tokens back out of
 * responses. The authorization flow goes buildAuthorizationRequest, createResponseIntent, then
 * performAuthorization. The redirect reaches AuthorizationResponseHandlerActivity, whose intent
 * getAuthorizationResponse or getAuthorizationException decode, and the response becomes a token
 * request for performTokenRequest. buildRefreshRequest feeds the same performTokenRequest, and
 * sendWithToken calls an endpoint with the resulting access token.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.bosch.myspin.keyboardlib.OAuthProviderConfig;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.ClientAuthentication;
import net.openid.appauth.ClientSecretBasic;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * Wrapper for AppAuth library calls.
 */
public class AuthorizationHelper {

    void performAuthorization(Context context, AuthorizationRequest authRequest,
            PendingIntent pendingIntent) {
        AuthorizationService authService = new AuthorizationService(context);
        // The same PendingIntent is passed as both the completion and the cancel intent, so the
        // handler activity starts either way. The two cases are told apart by what
        // getAuthorizationResponse or getAuthorizationException find in the intent.
        authService.performAuthorizationRequest(authRequest, pendingIntent, pendingIntent);
    }

    void performTokenRequest(Context context, TokenRequest tokenRequest,
            OAuthCredential credential, AuthorizationService.TokenResponseCallback callback) {
        AuthorizationService authService = new AuthorizationService(context);
        String secret = credential.getApiSecret();
        ClientAuthentication clientAuthentication = NoClientAuthentication.INSTANCE;
        // An empty secret sends no client authentication; any other secret goes to ClientSecretBasic. A null
        // secret throws NullPointerException.
        if (!secret.isEmpty()) {
            clientAuthentication = new ClientSecretBasic(secret);
        }
        authService.performTokenRequest(tokenRequest, clientAuthentication, callback);
    }

    AuthorizationRequest buildAuthorizationRequest(OAuthProviderConfig provider,
            OAuthCredential credential) {
        AuthorizationServiceConfiguration configuration = createServiceConfiguration(provider);

        // The client id is the credential's API key and the response type is "code". The redirect
        // URI appends ":/oauth2callback" to the stored redirect value, so "myscheme" becomes
        // "myscheme:/oauth2callback".
        AuthorizationRequest.Builder requestBuilder =
                new AuthorizationRequest.Builder(configuration, credential.getApiKey(), "code",
                        Uri.parse(credential.getRedirectUrl() + ":/oauth2callback"));

        requestBuilder.setScope(provider.getScope());

        return requestBuilder.build();
    }

    /**
     * Creates a token exchange request
     *
     * @param authRequest The authorization response
     * @return A token exchange request derived from the authorization response and the received code.
     */
    TokenRequest createTokenExchangeRequest(AuthorizationResponse authRequest) {
        return authRequest.createTokenExchangeRequest();
    }

    TokenRequest buildRefreshRequest(OAuthProviderConfig provider,
            OAuthCredential credential,
            String refreshToken) {
        AuthorizationServiceConfiguration configuration = createServiceConfiguration(provider);

        // The refresh request uses the same client id as the authorization request and the token
        // endpoint from the provider config.
        TokenRequest.Builder requestBuilder =
                new TokenRequest.Builder(configuration, credential.getApiKey());

        requestBuilder.setGrantType("refresh_token");
        requestBuilder.setRefreshToken(refreshToken);

        return requestBuilder.build();
    }

    PendingIntent createResponseIntent(Context context,
            String appId, String apiName,
            AuthorizationRequest authRequest) {
        Intent intent = new Intent(context, AuthorizationResponseHandlerActivity.class);
        intent.setAction("com.bosch.myspin.launcherapp.HANDLE_AUTHORIZATION_RESPONSE");
        intent.putExtra("webAppId", appId);
        intent.putExtra("providerName", apiName);
        // The request's hash code is the request code, so different requests normally get separate
        // PendingIntents instead of sharing one and its extras. The extras name the app and
        // provider the response belongs to.
        return PendingIntent
                .getActivity(context, authRequest.hashCode(), intent, 0);
    }

    AuthorizationResponse getAuthorizationResponse(Intent intent) {
        return AuthorizationResponse.fromIntent(intent);
    }

    AuthorizationException getAuthorizationException(Intent intent) {
        return AuthorizationException.fromIntent(intent);
    }

    String getAccessToken(TokenResponse tokenResponse) {
        return tokenResponse.accessToken;
    }

    /**
     * May return null when the response carries no expiry, and unboxing it without a check would
     * throw.
     */
    Long getExpirationTime(TokenResponse tokenResponse) {
        return tokenResponse.accessTokenExpirationTime;
    }

    String getRefreshToken(TokenResponse tokenResponse) {
        return tokenResponse.refreshToken;
    }

    void sendWithToken(HttpUrl request, String accessToken, Callback callback) {
        HttpUrl authenticatedRequest = request
                .newBuilder()
                .addQueryParameter("token", accessToken)
                .build();

        Request httpRequest = new Request.Builder()
                .url(authenticatedRequest).build();

        new OkHttpClient().newCall(httpRequest).enqueue(callback);
    }

    /**
     * Only the authorization and token endpoints are set, each parsed from the config string as
     * given, with no discovery step.
     */
    private static AuthorizationServiceConfiguration createServiceConfiguration(
            OAuthProviderConfig provider) {
        return new AuthorizationServiceConfiguration(
                Uri.parse(provider.getAuthorizationEndpoint()),
                Uri.parse(provider.getTokenEndpoint()));
    }
}
