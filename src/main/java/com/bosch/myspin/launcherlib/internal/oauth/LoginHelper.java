/*
 * Static helpers for the login flow: one sorts AppAuth errors into authentication failures that
 * LoginManager retries once with fresh credentials, two call result callbacks while logging and
 * swallowing anything they throw, and one tests token expiry with a safety margin.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

import android.util.Log;

import io.reactivex.functions.Consumer;
import com.bosch.myspin.launcherlib.AuthException;

import net.openid.appauth.AuthorizationException;

class LoginHelper {

    /**
     * Only the numeric code is compared, not the error type, so any exception whose code equals
     * one of these values matches, whichever request produced it.
     */
    static boolean isAuthError(AuthorizationException ex) {
        return ex.code == AuthorizationException.TokenRequestErrors.INVALID_REQUEST.code ||
                ex.code == AuthorizationException.TokenRequestErrors.INVALID_CLIENT.code ||
                ex.code == AuthorizationException.TokenRequestErrors.INVALID_SCOPE.code ||
                ex.code == AuthorizationException.TokenRequestErrors.UNAUTHORIZED_CLIENT.code ||
                ex.code == AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST.code ||
                ex.code == AuthorizationException.AuthorizationRequestErrors.UNAUTHORIZED_CLIENT.code ||
                ex.code == AuthorizationException.AuthorizationRequestErrors.ACCESS_DENIED.code ||
                ex.code == AuthorizationException.AuthorizationRequestErrors.INVALID_SCOPE.code;
    }

    static void invokeTokenCallback(Consumer<OAuthToken> callback, OAuthToken result) {
        // A throwing callback is only logged, so the caller's own flow keeps going.
        try {
            callback.accept(result);
        } catch (Exception e) {
            Log.e("MS-LL:LoginManager", "Callback couldn't be invoked", e);
        }
    }

    static void invokeErrorCallback(Consumer<AuthException> callback, AuthException exception) {
        try {
            callback.accept(exception);
        } catch (Exception e) {
            Log.e("MS-LL:LoginManager", "Callback couldn't be invoked", e);
        }
    }

    /**
     * The token counts as expired 60 seconds early; one ending 30000 ms from now gives 30000 <
     * 60000, true.
     */
    static boolean isTokenExpired(OAuthToken token){
        return token.getExpirationTime() < (System.currentTimeMillis() + 60 * 1000);
    }

}
