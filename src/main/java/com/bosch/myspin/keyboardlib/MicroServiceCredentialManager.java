/*
 * Hands out OAuth credentials for a pair of app id and OAuth id. getCredentials first reads the
 * four credential fields from SecureStore under a key prefix; if all are present and no refresh is
 * forced, they go straight to the consumer. Otherwise it asks LoginManager for a token. In that
 * callback it fetches the credential from the service, delivers it on the main thread and writes
 * it back under the same prefix for later calls.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.Token;

import io.reactivex.SingleObserver;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Provides OAuth credentials, either from secure storage or fetched from the micro service.
 */
public class MicroServiceCredentialManager extends CloudServiceBase {
    private final Context appContext;

    public MicroServiceCredentialManager(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
    }

    public void getCredentials(
            final String appId,
            final String oauthId,
            final boolean isForceRefresh,
            final Consumer<OAuthCredential> successConsumer,
            final Consumer<Throwable> errorConsumer) {
        // A decryption failure is treated like a missing credential, which leads to a fetch from
        // the service.
        OAuthCredential credential;
        try {
            String prefKeyPrefix = buildPreferenceKeyPrefix(appId, oauthId);
            credential = loadStoredCredential(prefKeyPrefix);
        } catch (CryptoException e) {
            Log.e(
                    "MS:Cloud:MSCredential",
                    "getCredentials() raised an exception while retrieving the stored oAuthCredential ",
                    e);
            credential = null;
        }
        if (!isForceRefresh && credential != null) {
            // The stored credential is delivered synchronously on the caller's thread, unlike a
            // fetched one.
            try {
                successConsumer.accept(credential);
            } catch (Exception e) {
                Log.e(
                        "MS:Cloud:MSCredential",
                        "getCredentials() raised an exception during exposing the oAuthCredential",
                        e);
            }
        } else {
            final MicroServiceCredentialManager finalInstance = this;
            // errorConsumer serves both steps: token failures arrive as LoginException from
            // LoginManager, and fetch failures arrive as the raw Throwable from onError.
            LoginManager.getInstance(appContext)
                    .requestToken(token -> finalInstance.fetchCredentialsWithToken(appId, oauthId, successConsumer, errorConsumer, token), errorConsumer);
        }
    }

    private void fetchCredentialsWithToken(
            final String appId,
            final String oauthId,
            final Consumer successConsumer,
            final Consumer errorConsumer,
            final Token token) throws Exception {
        fetchAndStoreCredentials(token, appId, oauthId, successConsumer, errorConsumer);
    }

    private void fetchAndStoreCredentials(
            final Token token,
            final String appId,
            final String oauthId,
            final Consumer<OAuthCredential> credentialConsumer,
            final Consumer<Throwable> errorConsumer) {

        // A new client is built with the token's access token. The request runs on the io
        // scheduler and results are observed on the main thread, so both consumers run there.
        ApiClientFactory.createOAuthService(appContext, baseUrl, token.getAccessToken())
                .fetchOAuthCredential(appContext.getPackageName(), appId, oauthId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<OAuthCredential>() {
                    @Override
                    public void onSuccess(OAuthCredential credential) {
                        // The consumer gets the credential before it is stored, so a storage
                        // failure is only logged and never withholds the credential.
                        try {
                            credentialConsumer.accept(credential);
                            String prefKeyPrefix = buildPreferenceKeyPrefix(appId, oauthId);
                            storeCredential(credential, prefKeyPrefix);
                        } catch (CryptoException e) {
                            Log.e(
                                    "MS:Cloud:MSCredential",
                                    "onSuccess() raised an exception while storing retrieved credential ",
                                    e);
                        } catch (Exception e) {
                            Log.e(
                                    "MS:Cloud:MSCredential",
                                    "onSuccess() raised an exception during exposing the oAuthCredential",
                                    e);
                        }
                    }

                    @Override
                    public void onError(Throwable error) {
                        Log.e(
                                "MS:Cloud:MSCredential",
                                "onError: was called during fetching new credentials.",
                                error);
                        // Exceptions thrown by errorConsumer are logged so they do not escape the
                        // observer.
                        try {
                            errorConsumer.accept(error);
                        } catch (Exception e) {
                            Log.e(
                                    "MS:Cloud:MSCredential",
                                    "onError: was called during exposing the error of fetching new credentials.",
                                    error);
                        }
                    }

                    // The subscription is not stored, so nothing here cancels a running request.
                    @Override
                    public void onSubscribe(Disposable disposable) {
                    }
                });
    }

    /**
     * Returns null unless all four values are non-null and non-empty, so a partly stored
     * credential counts as absent and triggers a fetch.
     */
    private OAuthCredential loadStoredCredential(String prefKeyPrefix) throws CryptoException {
        String apiKey = SecureStore.getDecrypted(appContext, prefKeyPrefix + "PREF_API_KEY");
        String apiSecret = SecureStore.getDecrypted(appContext, prefKeyPrefix + "PREF_API_SECRET");
        String redirectUrl = SecureStore.getDecrypted(appContext, prefKeyPrefix + "PREF_REDIRECT_URL");
        String timestamp = SecureStore.getDecrypted(appContext, prefKeyPrefix + "PREF_TIME_STAMP");
        if (apiKey == null
                || apiKey.isEmpty()
                || apiSecret == null
                || apiSecret.isEmpty()
                || redirectUrl == null
                || redirectUrl.isEmpty()
                || timestamp == null
                || timestamp.isEmpty()) {
            return null;
        }
        return new OAuthCredential(timestamp, apiKey, apiSecret, redirectUrl);
    }

    /**
     * Writes the four fields under the same keys that loadStoredCredential reads, ending with the
     * timestamp.
     */
    private void storeCredential(OAuthCredential credential, String prefKeyPrefix) throws CryptoException {
        SecureStore.putEncrypted(appContext, prefKeyPrefix + "PREF_API_KEY", credential.getApiKey());
        SecureStore.putEncrypted(appContext, prefKeyPrefix + "PREF_API_SECRET", credential.getApiSecret());
        SecureStore.putEncrypted(appContext, prefKeyPrefix + "PREF_REDIRECT_URL", credential.getRedirectUrl());
        SecureStore.putEncrypted(appContext, prefKeyPrefix + "PREF_TIME_STAMP", credential.getTimestamp());
    }

    /**
     * For example, package "p", appId "a" and oauthId "o" give "p.a.o.", so keys read like
     * "p.a.o.PREF_API_KEY" and each pair keeps its own stored credential.
     */
    private String buildPreferenceKeyPrefix(String appId, String oauthId) {
        return appContext.getPackageName() + "." + appId + "." + oauthId + ".";
    }
}
