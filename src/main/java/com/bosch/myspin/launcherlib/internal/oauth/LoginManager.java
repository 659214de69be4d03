package com.bosch.myspin.launcherlib.internal.oauth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bosch.myspin.keyboardlib.MicroServiceCredentialManager;
import com.bosch.myspin.keyboardlib.OAuthProviderConfig;
import com.bosch.myspin.launcherlib.AuthCallback;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.LoginState;
import com.bosch.myspin.launcherlib.OperationCallback;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;

import java.io.IOException;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import io.reactivex.functions.Consumer;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Response;

import static com.bosch.myspin.launcherlib.AuthException.AuthError.ACCESS_TOKEN_REFRESH_FAILED;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.ACCESS_TOKEN_REQUEST_FAILED;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.ACCESS_TOKEN_RESPONSE_FAILED;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.ALREADY_IN_PROGRESS;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.AUTHORIZATION_REQUEST_FAILED;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.NOT_LOGGED_IN;
import static com.bosch.myspin.launcherlib.AuthException.AuthError.PROVIDER_CREDENTIALS_UNAVAILABLE;
import static com.bosch.myspin.launcherlib.internal.oauth.LoginHelper.invokeErrorCallback;
import static com.bosch.myspin.launcherlib.internal.oauth.LoginHelper.invokeTokenCallback;
import static com.bosch.myspin.launcherlib.internal.oauth.LoginHelper.isAuthError;
import static com.bosch.myspin.launcherlib.internal.oauth.LoginHelper.isTokenExpired;

/**
 * Tracks in-flight operations in pendingRequests so that only one operation per AuthProviderImpl runs
 * at a time. Every path must remove its PendingRequest before calling back. Otherwise the next
 * call for the same request fails with ALREADY_IN_PROGRESS.
 */
public class LoginManager {
    private final Context context;
    private final AuthorizationHelper authService;
    private final CredentialsStore tokenStore;
    private final MicroServiceCredentialManager credentialsProvider;

    /**
     * Entries are equal when their LoginRequests are equal (see PendingRequest.equals). Access is
     * guarded by synchronizing on this set.
     */
    private final Set<PendingRequest> pendingRequests = new HashSet<>();

    public LoginManager(Context context, AuthorizationHelper authService, CredentialsStore tokenStore, MicroServiceCredentialManager credentialsProvider) {
        this.context = context;
        this.authService = authService;
        this.tokenStore = tokenStore;
        this.credentialsProvider = credentialsProvider;
    }

    /**
     * Returns the login state of a web application concerning an authentication provider.
     * A web application can be logged in, logged out or expired.
     * No access token verification is done against the provider side.
     *
     * @param webAppId     the id of the web application
     * @param providerName unique name of the authentication provider
     */
    LoginState getLoginState(String webAppId, String providerName) {
        OAuthToken token = null;
        try {
            token = tokenStore.loadCredentials(context, webAppId, providerName);
        } catch (CredentialsException e) {
            // Noop, so LOGGED_OUT is returned.
        }

        if(token != null && isTokenExpired(token)){
            return LoginState.EXPIRED;

        } else if(token != null){
            return LoginState.LOGGEDIN;

        } else{
            return LoginState.LOGGEDOUT;
        }
    }

    /**
     * Tries to login a web application to the provider with the given <i>providerName</i> by checking if the webApp
     * is already authorized to the provider and refreshing the token that is stored for that account. In that case the
     * webApp is logged in. Otherwise the callback is called without an error.
     *
     * @param request  the request which contains all the required information
     * @param callback the result of the login process, a result object containing an {@link AuthException.AuthError} otherwise nothing
     * @see AuthProviderImpl for details about the information required for the login.
     */
    void login(final AuthProviderImpl request, final AuthCallback callback) {
        final PendingRequest pendingRequest = new PendingRequest(request);
        // Callbacks that complete synchronously run while this lock is held. The nested
        // synchronized blocks in the notify methods re-enter the same monitor.
        synchronized(pendingRequests) {
            if(!checkNotInProgress(request, callback)) {
                return;
            }

            pendingRequests.add(pendingRequest);

            String webAppId = request.getAppId();
            String providerName = request.getProvider().getName();

            Consumer<AuthException> errorCallback = error ->
                    notifyLoginError(pendingRequest, callback, request, error);

            try {
                OAuthToken token = tokenStore.loadCredentials(context, webAppId, providerName);

                if (token != null) {
                    refreshStoredToken(
                            request,
                            token,
                            accessToken -> notifyLoginSuccess(pendingRequest, callback, request, accessToken),
                            errorCallback);
                } else {
                    // This happens if there is no token stored, so the web app is not logged in.
                    // We cannot treat this as error, therefore call the callback without an error.
                    synchronized(pendingRequests) {
                        pendingRequests.remove(pendingRequest);
                    }
                    // No stored token is not an error. The callback gets a null error and the
                    // webApp stays logged out.
                    callback.onResult(request, null);
                }

            } catch (CredentialsException e) {
                // errorCallback removes the pending entry before reporting.
                invokeErrorCallback(errorCallback, new AuthException(ACCESS_TOKEN_REFRESH_FAILED,
                        "The stored refreshToken couldn't be retrieved. Therefore the webApp was loggedout to be able to login again."));
            }
        }
    }

    private void notifyLoginError(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, AuthException error) throws Exception {
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, error);
    }

    private void notifyLoginSuccess(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, OAuthToken accessToken) throws Exception {
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, null);
    }

    /**
     * Starts a new authorization flow instead of the login which is normally done if no token is
     * stored.
     *
     * @param request  the request which contains all the required information
     * @param activity activity providing the context
     * @param callback the result of the login process, a result object containing an {@link AuthException.AuthError} otherwise nothing
     */
    void authorize(final AuthProviderImpl request, final Context activity, final AuthCallback callback) {
        // Only authorize stores the callback. The result arrives later through
        // handleAuthorizationResponse, which finds this entry with findPendingRequest and reads
        // the callback back from it.
        PendingRequest pendingRequest = new PendingRequest(request, callback);
        synchronized(pendingRequests) {
            if(!checkNotInProgress(request, callback)) {
                return;
            }

            pendingRequests.add(pendingRequest);
            Consumer<AuthException> errorCallback = error ->
                    notifyAuthorizationError(pendingRequest, callback, request, error);
            // errorCallback only covers failures before the browser flow starts. Success and later
            // failures are completed in processAuthorizationResponse.
            startAuthorizationFlow(activity, request.getAppId(), request.getProvider(), errorCallback);
        }
    }

    private void notifyAuthorizationError(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, AuthException error) throws Exception {
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, error);
    }

    /**
     * Perform a logout for the current user of a web application on an authentication provider.
     * After the logout, the stored token will be removed from the device. It will also be logged out from the
     * provider if that provider has a logout endpoint.
     * @param request the request which contains all the required information
     * @param callback After successful logging out it is called with no error.
     *          Otherwise a {@link AuthException.AuthError} is given.
     */
    void logout(final AuthProviderImpl request, final AuthCallback callback) {
        PendingRequest pendingRequest = new PendingRequest(request);
        synchronized(pendingRequests) {
            if (!checkNotInProgress(request, callback)) {
                return;
            }

            pendingRequests.add(pendingRequest);
            // Logout reports its result through finishLogout or finishLogoutWithError, which both
            // remove the pending entry first.
            Runnable successCallback = () -> finishLogout(pendingRequest, callback, request);

            Consumer<AuthException> errorCallback = error ->
                    finishLogoutWithError(pendingRequest, callback, request, error);

            performLogout(request, successCallback, errorCallback);
        }
    }

    private void finishLogout(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request) {
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, null);
    }

    private void finishLogoutWithError(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, AuthException error) throws Exception{
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, error);
    }

    /**
     * Get an access token for the current user of a web application on an authentication provider.
     * If the user is not logged in, a {@link AuthException.AuthError#NOT_LOGGED_IN}  error is reported.
     * If the token is expired, it will be refreshed.
     * @param request the request which contains all the required information
     * @param operationCallback a callback which will be called with the result of this operation.
     *                          It contains the access token if its the retrieval was successful.
     *                          It contains an {@link AuthException.AuthError} otherwise.
     */
    void getAccessToken(final AuthProviderImpl request, final OperationCallback operationCallback) {
        // This error is used if a CredentialsException is thrown
        AuthException defaultError = new AuthException(ACCESS_TOKEN_REQUEST_FAILED,
                "The stored accessToken couldn't be retrieved. Therefore the webApp was loggedout to be able to login again.");
        // forceRefresh = false: a token that has not expired is returned unchanged.
        requestAccessToken(request, operationCallback, defaultError, false);
    }

    /**
     * Refresh the access token  of a user of a web application on an authentication provider.
     * If the user is not logged in, a {@link AuthException.AuthError#NOT_LOGGED_IN}  error is reported.
     * The token will always be refreshed.
     * @param request the request which contains all the required information
     * @param operationCallback a callback which will be called with the result of this operation.
     *                          It contains the (new) access token if the operation was successful.
     *                          It contains an {@link AuthException.AuthError} otherwise.
     */
    void refreshAccessToken(final AuthProviderImpl request, final OperationCallback operationCallback) {
        // This error is used if a CredentialsException is thrown
        AuthException defaultError = new AuthException(ACCESS_TOKEN_REFRESH_FAILED,
                "The stored refreshToken couldn't be retrieved. Therefore the webApp was loggedout to be able to login again.");
        requestAccessToken(request, operationCallback, defaultError, true);
    }

    private void requestAccessToken(final AuthProviderImpl request, final OperationCallback operationCallback, AuthException defaultError, boolean forceRefresh) {
        final String providerName = request.getProvider().getName();
        final String webAppId = request.getAppId();
        final PendingRequest pendingRequest = new PendingRequest(request);

        synchronized(pendingRequests) {
            if (!checkNotInProgressForToken(request, operationCallback)) {
                return;
            }

            pendingRequests.add(pendingRequest);

            try {
                Consumer<OAuthToken> successCallback = token ->
                        finishTokenRequest(pendingRequest, operationCallback, providerName, token);

                Consumer<AuthException> errorCallback = error ->
                        finishTokenRequestWithError(pendingRequest, operationCallback, providerName, error);

                OAuthToken token = tokenStore.loadCredentials(context, webAppId, providerName);
                // 1. Is the current accessToken still valid --> use it
                // 2. Is it expired --> refresh it
                // 3. Doesn't exist --> access denied
                if (token != null && (isTokenExpired(token) || forceRefresh)) {
                    refreshStoredToken(
                            request,
                            token,
                            successCallback,
                            errorCallback);
                } else if (token != null) {
                    invokeTokenCallback(successCallback, token);
                } else {
                    invokeErrorCallback(errorCallback, new AuthException(NOT_LOGGED_IN,
                            "The webApp is not logged into provider."));
                }

            } catch (CredentialsException e) {
                synchronized(pendingRequests) {
                    pendingRequests.remove(pendingRequest);
                }
                // Failures report a null token and expiresAt 0.
                operationCallback.onOperationComplete(providerName, null, 0, defaultError);
            }
        }
    }

    private void finishTokenRequest(PendingRequest pendingRequest, OperationCallback operationCallback, String providerName, OAuthToken token) throws Exception {
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        operationCallback.onOperationComplete(providerName, token.getAccessToken(), token.getExpirationTime(), null);
    }

    private void finishTokenRequestWithError(PendingRequest pendingRequest, OperationCallback operationCallback, String providerName, AuthException error) throws Exception{
        synchronized(pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        operationCallback.onOperationComplete(providerName, null, 0, error);
    }

    private void startAuthorizationFlow(Context activity,
                                               String webAppId,
                                               OAuthProviderConfig provider,
                                               Consumer<AuthException> onError) {
        String providerName = provider.getName();
        OAuthToken token = null;
        try {
            token = tokenStore.loadCredentials(context, webAppId, providerName);
        } catch (CredentialsException e) {
            // Noop, the authorization flow is started as if no token was stored.
        }

        // Any stored token blocks a new authorization, even an expired one, so the caller has to
        // log out first. A CredentialsException above counts as having no token.
        if(token != null) {
            invokeErrorCallback(onError, new AuthException(AUTHORIZATION_REQUEST_FAILED,
                    "The webApp is already logged into the provider."));
        } else {
            // cache = true lets fetchCredentials use cached credentials for the first attempt.
            fetchCredentials(webAppId, providerName, true, credentials ->
                    performAuthorization(provider, webAppId, providerName, activity, credentials), onError);
        }
    }

    private void performAuthorization(OAuthProviderConfig provider, String webAppId, String providerName,
                                      Context activity, OAuthCredential credentials) throws Exception {
        AuthorizationRequest request = authService.buildAuthorizationRequest(provider, credentials);
        PendingIntent completedIntent = authService.createResponseIntent(context, webAppId, providerName, request);
        authService.performAuthorization(activity, request, completedIntent);
    }

    /**
     * Handles the intent that is delivered when an authorization flow has been completed.
     */
    public void handleAuthorizationResponse(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents with another action, or without both the webAppId and providerName extras,
            // are ignored.
            if (action != null && action.equals("com.bosch.myspin.launcherapp.HANDLE_AUTHORIZATION_RESPONSE")) {
                PendingRequest pendingRequest = null;

                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String webAppId = bundle.getString("webAppId");
                    String providerName = bundle.getString("providerName");

                    if (webAppId != null && providerName != null) {
                        // Only entries with a callback (those from authorize) are completed. For
                        // entries without one, processAuthorizationResponse does nothing and the
                        // entry stays in the set.
                        pendingRequest = findPendingRequest(webAppId, providerName);
                    }
                }

                AuthorizationResponse response = authService.getAuthorizationResponse(intent);
                AuthorizationException ex = authService.getAuthorizationException(intent);

                // With no matching pending request, the response and exception are read but
                // discarded.
                if (pendingRequest != null) {
                    processAuthorizationResponse(pendingRequest, response, ex);
                }
            }
        }
    }

    private void processAuthorizationResponse(PendingRequest pendingRequest, AuthorizationResponse response, AuthorizationException ex) {
        AuthCallback callback = pendingRequest.getCallback();
        AuthProviderImpl request = pendingRequest.getRequest();

        if(response != null && ex == null && callback != null) {
            TokenRequest state = authService.createTokenExchangeRequest(response);
            Consumer<OAuthToken> onSuccess =
                    token -> notifyTokenSuccess(pendingRequest, callback, request, token);
            Consumer<AuthException> onError =
                    error -> notifyTokenError(pendingRequest, callback, request, error);
            // performRetry = true: the code exchange first uses cached credentials and is retried
            // once with fresh credentials on an auth error.
            refreshWithAuthState(request, state, onSuccess, onError, true);
        } else if(ex != null && callback != null){
            AuthException authException;
            // Check for "user canceled the authorization flow " error code.
            if(ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) {
                authException = new AuthException(AuthException.AuthError.AUTHORIZATION_REQUEST_WAS_CANCELED_BY_USER, "The Request was canceled by the user");

            } else{
                if (isAuthError(ex)) {
                    // The fetch bypasses the credential cache (cache = false), and both result
                    // handlers are no-ops. Only the fetch itself matters for later attempts.
                    fetchCredentials(request.getAppId(), request.getProvider().getName(), false,
                            LoginManager::onCredentialReceived,
                            LoginManager::onError);
                }
                authException = new AuthException(AuthException.AuthError.AUTHORIZATION_REQUEST_FAILED,
                        "The authorization request failed because of: \"" + ex.error + "\" occurred.");
            }

            // Removed before the callback, so the caller can start a new request from inside it.
            synchronized(pendingRequests) {
                pendingRequests.remove(pendingRequest);
            }
            callback.onResult(request, authException);

        }
    }

    private void notifyTokenSuccess(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, OAuthToken token) throws Exception {
        synchronized (pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, null);
    }

    private void notifyTokenError(PendingRequest pendingRequest, AuthCallback callback, AuthProviderImpl request, AuthException exception) throws Exception{
        synchronized (pendingRequests) {
            pendingRequests.remove(pendingRequest);
        }
        callback.onResult(request, exception);
    }

    private PendingRequest findPendingRequest(String webAppId, String providerName) {
        PendingRequest matchingRequest = null;
        // If several entries match, the last one in HashSet iteration order is returned.
        synchronized(pendingRequests) {
            for(PendingRequest pendingRequest: pendingRequests) {
                AuthProviderImpl request = pendingRequest.getRequest();
                if(Objects.equals(request.getAppId(), webAppId) && Objects.equals(request.getProvider().getName(), providerName)) {
                    matchingRequest = pendingRequest;
                }
            }
        }
        return matchingRequest;
    }

    private void performLogout(final AuthProviderImpl request,
                               final Runnable successCallback,
                               final Consumer<AuthException> errorCallback) {

        final String providerName = request.getProvider().getName();
        final String webAppId = request.getAppId();
        try {
            OAuthToken token = tokenStore.loadCredentials(context, webAppId, providerName);

            // Without a logout endpoint, only the local token is removed.
            if (token != null && request.getProvider().getLogoutEndpoint() == null) {
                tokenStore.clearCredentials(context, webAppId, providerName);
                successCallback.run();

            } else if (token != null) {
                String logoutEndpoint = request.getProvider().getLogoutEndpoint();
                HttpUrl endSessionUrl = logoutEndpoint != null ?
                        HttpUrl.parse(logoutEndpoint) : null;

                // If the endpoint yields no URL, the logout falls back to removing the token
                // locally.
                if (endSessionUrl != null) {
                    authService.sendWithToken(endSessionUrl, token.getAccessToken(),
                            new Callback() {
                                @Override
                                public void onFailure(Call call,
                                                             IOException e) {
                                    // The local token is removed even when the provider cannot be
                                    // reached. The result is reported as LOGOUT_ERROR although the
                                    // device is logged out.
                                    tokenStore.clearCredentials(context, webAppId, providerName);

                                    AuthException exception = new AuthException(
                                            AuthException.AuthError.LOGOUT_ERROR,
                                            "The logout was successful, but couldn't be completed on the provider side. " +
                                                    "The provider could not be reached.");

                                    invokeErrorCallback(errorCallback, exception);
                                }

                                @Override
                                public void onResponse(Call call,
                                                                    Response response) {
                                    // Both branches remove the local token. Only the reported
                                    // result differs.
                                    if (response.isSuccessful()) {
                                        tokenStore.clearCredentials(context, webAppId, providerName);
                                        successCallback.run();
                                    } else {
                                        tokenStore.clearCredentials(context, webAppId, providerName);

                                        AuthException exception = new AuthException(
                                                AuthException.AuthError.LOGOUT_ERROR,
                                                "The logout was successful, but couldn't be completed on the provider side. " +
                                                        "The provider responded with error " + response.code());

                                        invokeErrorCallback(errorCallback, exception);
                                    }
                                }

                            });
                } else {

                    tokenStore.clearCredentials(context, webAppId, providerName);
                    successCallback.run();

                }
            } else {

                // With no stored token, the logout is reported as NOT_LOGGED_IN rather than as
                // success.
                AuthException exception = new AuthException(AuthException.AuthError.NOT_LOGGED_IN,
                        "The webApp is already logged out.");

                LoginHelper.invokeErrorCallback(errorCallback, exception);
            }
        } catch (CredentialsException e) {
            // A CredentialsException while reading the token counts as logged out and is reported as
            // success.
            successCallback.run();
        }
    }

    /**
     * The runnable runs after both a successful and a failed logout. The logout error itself is
     * dropped.
     */
    private void logoutAndRun(AuthProviderImpl request, Runnable runnable) {
        performLogout(request, runnable, error -> runCallback(runnable, error));
    }

    private static void runCallback(Runnable runnable, AuthException error) throws Exception{
        runnable.run();
    }

    /**
     * The first call passes performRetry = true and may use cached credentials. On an auth error
     * onRefreshResponse calls again with false, which bypasses the cache and allows no further
     * retry. That gives at most two token requests.
     */
    private void refreshWithAuthState(AuthProviderImpl request,
                                             TokenRequest authState,
                                             Consumer<OAuthToken> successCallback,
                                             Consumer<AuthException> errorCallback,
                                             boolean performRetry) {
        // Retry with new credentials if not done yet and the error is an authentication error.
        AuthorizationService.TokenResponseCallback responseHandler = (response, ex) ->
                onRefreshResponse(performRetry, request, authState, successCallback, errorCallback, response, ex);

        String webAppId = request.getAppId();
        String providerName = request.getProvider().getName();
        Consumer<OAuthCredential> credentialsCallback = credentials ->
                performTokenRefresh(authState, responseHandler, credentials);

        fetchCredentials(webAppId, providerName, performRetry, credentialsCallback, errorCallback);
    }

    private void onRefreshResponse(boolean performRetry, AuthProviderImpl request, TokenRequest authState,
                                   Consumer<OAuthToken> successCallback, Consumer<AuthException> errorCallback,
                                   TokenResponse response, AuthorizationException ex) {
        if(ex != null && performRetry && isAuthError(ex)) {
            refreshWithAuthState(request, authState, successCallback, errorCallback, false);
        } else {
            // A fresh OAuthToken is created for the authorization result. handleTokenResponse fills and
            // stores it on success.
            OAuthToken token = new OAuthToken("", null, 0);
            handleTokenResponse(response, ex, request, token, successCallback, errorCallback);
        }
    }

    private void performTokenRefresh(TokenRequest authState, AuthorizationService.TokenResponseCallback responseHandler, OAuthCredential credentials) throws Exception {
        authService.performTokenRequest(context, authState, credentials, responseHandler);
    }

    private void refreshStoredToken(AuthProviderImpl request,
                                    OAuthToken token,
                                    Consumer<OAuthToken> successCallback,
                                    Consumer<AuthException> errorCallback) {
        // Without a usable refresh token, the webApp is logged out and ACCESS_TOKEN_REFRESH_FAILED
        // is reported.
        String refreshToken = token.getRefreshToken();

        // If there is no refreshToken the access token is invalid and therefore has to be deleted from disk.
        if (refreshToken != null && !refreshToken.isEmpty()) {
            refreshWithToken(request, token, refreshToken, successCallback, errorCallback, true);
        } else {
            // logoutAndRun runs the notification whether or not the logout succeeded.
            logoutAndRun(request, () -> notifyRefreshUnsupported(errorCallback));
        }
    }

    private static void notifyRefreshUnsupported(Consumer errorCallback) {
        AuthException exception = new AuthException(ACCESS_TOKEN_REFRESH_FAILED,
                "The access token couldn't be refreshed as the provider doesn't " +
                        "issue a refresh token.  Therefore the webApp had to be logged out, " +
                        "so that it can be logged in again.");

        invokeErrorCallback(errorCallback, exception);
    }

    private void refreshWithToken(AuthProviderImpl request,
                                  OAuthToken token,
                                  String refreshToken,
                                  Consumer<OAuthToken> successCallback,
                                  Consumer<AuthException> errorCallback,
                                  boolean performRetry) {

        // Retry with new credentials if not done yet and the error is an authentication error.
        AuthorizationService.TokenResponseCallback responseHandler =
                (response, ex) -> onTokenRefreshResponse(performRetry, request, token, refreshToken, successCallback, errorCallback, response, ex);

        String webAppId = request.getAppId();
        String providerName = request.getProvider().getName();
        Consumer<OAuthCredential> credentialsCallback = credentials ->
                performRefresh(request, refreshToken, responseHandler, credentials);
        fetchCredentials(webAppId, providerName, performRetry, credentialsCallback, errorCallback);
    }

    private void onTokenRefreshResponse(boolean performRetry, AuthProviderImpl request, OAuthToken token, String refreshToken, Consumer successCallback, Consumer errorCallback, TokenResponse tokenResponse, AuthorizationException ex) {
        // Retries once with freshly fetched credentials. performRetry is false on the second
        // attempt, so there is no third.
        if(ex != null && performRetry && isAuthError(ex)) {
            refreshWithToken(request, token, refreshToken, successCallback, errorCallback, false);
        } else {
            handleTokenResponse(tokenResponse, ex, request, token, successCallback, errorCallback);
        }
    }

    private void performRefresh(AuthProviderImpl request, String refreshToken, AuthorizationService.TokenResponseCallback responseHandler, OAuthCredential credentials) throws Exception {
        // The auth state is rebuilt for each attempt, so a retry uses the newly fetched
        // credentials.
        TokenRequest authState = authService.buildRefreshRequest(request.getProvider(), credentials, refreshToken);
        authService.performTokenRequest(context, authState, credentials, responseHandler);
    }

    private void handleTokenResponse(TokenResponse response,
                                     AuthorizationException ex,
                                     AuthProviderImpl request,
                                     OAuthToken token,
                                     Consumer<OAuthToken> successCallback,
                                     Consumer<AuthException> errorCallback) {

        if (response != null && ex == null) {
            String accessToken = authService.getAccessToken(response);
            Long expiresIn = authService.getExpirationTime(response);
            String newRefreshToken = authService.getRefreshToken(response);

            // Both the access token and its expiry are required. If either is missing, nothing is
            // stored and the old token stays on disk.
            if (accessToken == null) {
                invokeErrorCallback(errorCallback, new AuthException(
                        ACCESS_TOKEN_RESPONSE_FAILED,
                        "No access token received."));

            } else if (expiresIn == null) {
                invokeErrorCallback(errorCallback, new AuthException(
                        ACCESS_TOKEN_RESPONSE_FAILED,
                        "No access token expiration time received."));

            } else {
                token.setAccessToken(accessToken);
                // Whatever getAccessTokenExpiry returned is stored as expiresAt and is later
                // compared with currentTimeMillis by isTokenExpired.
                token.setExpirationTime(expiresIn);
                if (newRefreshToken != null) {
                    // Without a new refreshToken the stored one remains
                    token.setRefreshToken(newRefreshToken);
                }

                try {
                    // The token is stored before success is reported. If storing fails, an error
                    // is reported even though the provider issued a token.
                    tokenStore.storeCredentials(context, request.getAppId(), request.getProvider().getName(), token);
                    invokeTokenCallback(successCallback, token);
                } catch (CredentialsException e) {
                    // The received token couldn't be stored.
                    AuthException exception = new AuthException(ACCESS_TOKEN_RESPONSE_FAILED, "The AccessToken couldn't be stored.");
                    invokeErrorCallback(errorCallback, exception);
                }
            }
        } else if(ex != null){

            // A network error keeps the stored token, so a later call can try again.
            if (ex.code == AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                AuthException exception = new AuthException(ACCESS_TOKEN_RESPONSE_FAILED, "The AccessToken couldn't be received due to a Network Error.");
                invokeErrorCallback(errorCallback, exception);

            } else if(!token.getAccessToken().isEmpty()) {
                // An error occurred, but initially there was a accessToken saved --> do a logout
                logoutAndRun(request, () -> notifyTokenResponseError(ex, errorCallback));

            } else {
                // An auth error occurred --> Since there's no accessToken a logout isn't required
                AuthException exception = new AuthException(ACCESS_TOKEN_RESPONSE_FAILED, "The access token couldn't be received because of \"" + ex.error + "\" occurred.");
                invokeErrorCallback(errorCallback, exception);
            }
        }
    }

    private static void notifyTokenResponseError(final AuthorizationException ex, Consumer errorCallback) {
        AuthException exception = new AuthException(ACCESS_TOKEN_RESPONSE_FAILED,
                "The access token couldn't be received because of \"" + ex.error +
                        "\" occurred. Therefore the webApp had to be logged out, so that it can be logged in again.");
        invokeErrorCallback(errorCallback, exception);
    }

    private void fetchCredentials(String webAppId,
                                  String providerName,
                                  boolean cache,
                                  Consumer<OAuthCredential> credentialsCallback,
                                  Consumer<AuthException> errorCallback) {

        // getCredentials takes the inverse of cache: cache = true passes false and the other way
        // round.
        credentialsProvider.getCredentials(webAppId, providerName, !cache,
                credentialsCallback,
                throwable -> notifyCredentialsUnavailable(errorCallback, throwable));
    }

    /**
     * The throwable is not forwarded. Callers only see PROVIDER_CREDENTIALS_UNAVAILABLE.
     */
    private static void notifyCredentialsUnavailable(Consumer errorCallback, Throwable throwable) throws Exception {
        AuthException exception = new AuthException(PROVIDER_CREDENTIALS_UNAVAILABLE,
                "The credentials for the provider are not available.");

        invokeErrorCallback(errorCallback, exception);
    }

    private static void onCredentialReceived(OAuthCredential response) throws Exception {

    }

    private static void onError(AuthException response) throws Exception {

    }

    private static void notifyCallback(AuthCallback callback, AuthProviderImpl request, AuthException error) throws Exception {
        callback.onResult(request, error);
    }

    private static void notifyTokenFailure(OperationCallback operationCallback, AuthProviderImpl request, AuthException error) throws Exception {
        operationCallback.onOperationComplete(request.getProvider().getName(), null, 0, error);
    }

    private boolean checkNotInProgress(AuthProviderImpl request, AuthCallback callback) {
        return ensureNotInProgress(request, error -> notifyCallback(callback, request, error));
    }

    private boolean checkNotInProgressForToken(AuthProviderImpl request, OperationCallback operationCallback) {
        return ensureNotInProgress(request, error -> notifyTokenFailure(operationCallback, request, error));
    }

    /**
     * Callers hold the pendingRequests lock, so the check and the following add happen as one
     * step. A second call for an equal request is rejected and reported through errorCallback.
     */
    private boolean ensureNotInProgress(AuthProviderImpl request, Consumer<AuthException> errorCallback) {
        // Only a lookup key. equals() ignores the callback, so this matches a stored entry that
        // was created with a callback.
        PendingRequest pendingRequest = new PendingRequest(request);

        if(pendingRequests.contains(pendingRequest)) {
            invokeErrorCallback(errorCallback, new AuthException(ALREADY_IN_PROGRESS,
                    "A request for this provider is already in progress."));
            return false;
        }
        return true;
    }
}
