package com.bosch.myspin.launcherlib.internal.oauth;

import android.util.Log;

import com.bosch.myspin.keyboardlib.ana;
import com.bosch.myspin.launcherlib.AuthException;

import net.openid.appauth.d;

class LoginHelper {

    /**
     * These codes count as authentication errors. They make a refresh retry once with freshly
     * fetched credentials, and after a failed authorization they trigger a credential fetch that
     * bypasses the cache.
     */
    static boolean isAuthError(d ex) {
        return ex.b == ((net.openid.appauth.d.c) null).a.b ||
                ex.b == ((net.openid.appauth.d.c) null).b.b ||
                ex.b == ((net.openid.appauth.d.c) null).f.b ||
                ex.b == ((net.openid.appauth.d.c) null).d_3.b ||
                ex.b == net.openid.appauth.d.a.a.b ||
                ex.b == net.openid.appauth.d.a.b.b ||
                ex.b == net.openid.appauth.d.a.c.b ||
                ex.b == net.openid.appauth.d.a.e.b;
    }

    /**
     * Exceptions thrown by the callback are logged and swallowed, so they never reach the code
     * that completed the operation.
     */
    static void invokeTokenCallback(ana<Token> callback, Token result) {
        try {
            callback.accept(result);
        } catch (Exception e) {
            Log.e("MS-LL:LoginManager", "Callback couldn't be invoked", e);
        }
    }

    static void invokeErrorCallback(ana<AuthException> callback, AuthException exception) {
        try {
            callback.accept(exception);
        } catch (Exception e) {
            Log.e("MS-LL:LoginManager", "Callback couldn't be invoked", e);
        }
    }

    /**
     * Adds a 60 second margin, so a token about to expire is refreshed early. The value is
     * compared with System.currentTimeMillis(), so expiresAt is an absolute time in milliseconds.
     * Example: with now = 1000000, expiresAt = 1030000 counts as expired and expiresAt = 1090000
     * does not.
     */
    static boolean isTokenExpired(Token token){
        return token.getExpiresAt() < (System.currentTimeMillis() + 60 * 1000);
    }

}
