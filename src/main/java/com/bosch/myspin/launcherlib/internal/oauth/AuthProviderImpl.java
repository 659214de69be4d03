/*
 * Binds one app id and one OAuth provider config into an AuthSession, and forwards each session
 * call to the shared LoginManager, passing itself so the manager can read both. The authorize,
 * login and logout calls send their results through the current state listener before the caller's
 * own callback, while the token calls pass the caller's callback straight through.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

import android.content.Context;

import com.bosch.myspin.keyboardlib.OAuthProviderConfig;
import com.bosch.myspin.launcherlib.AuthCallback;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.LoginState;
import com.bosch.myspin.launcherlib.OperationCallback;

import java.util.Objects;

public class AuthProviderImpl implements AuthSession {

    private String appId;

    private OAuthProviderConfig provider;

    private LoginManager authManager;
    /**
     * Volatile so a listener set on one thread is seen by callbacks that run on another.
     */
    private volatile AuthCallback stateListener;

    public AuthProviderImpl(String appId, OAuthProviderConfig provider, LoginManager authManager) {
        this.appId = appId;
        this.provider = provider;
        this.authManager = authManager;
    }

    String getAppId() {
        return appId;
    }

    OAuthProviderConfig getProvider() {
        return provider;
    }

    @Override
    public String getUserId() {
        return provider.getId();
    }

    @Override
    public LoginState getLoginState() {
        // Login state is looked up by app id and provider name, the key the tokens are stored under.
        return authManager.getLoginState(appId, provider.getName());
    }

    @Override
    public void login(Context context, AuthCallback callback) {
        authManager.authorize(this, context, notifying(callback));
    }

    @Override
    public void removeAuthCallback(AuthCallback callback) {
        authManager.logout(this, notifying(callback));
    }

    @Override
    public void addAuthCallback(AuthCallback callback) {
        authManager.login(this, notifying(callback));
    }

    /**
     * The callback goes to the manager unwrapped, so the state listener does not hear token
     * results.
     */
    @Override
    public void requestAccessToken(OperationCallback callback) {
        authManager.getAccessToken(this, callback);
    }

    @Override
    public void refreshAccessToken(OperationCallback callback) {
        authManager.refreshAccessToken(this, callback);
    }

    @Override
    public void setStateListener(AuthCallback listener) {
        stateListener = listener;
    }

    /**
     * Wraps the callback so the state listener also hears the result.
     */
    private AuthCallback notifying(final AuthCallback callback) {
        // The listener is read once into a local so a concurrent setStateListener cannot change it
        // between the null check and the call. The listener hears the result before the callback,
        // and a null callback is allowed.
        return (session, error) -> {
            final AuthCallback listener = stateListener;
            if (listener != null) {
                listener.onResult(session, error);
            }
            if (callback != null) {
                callback.onResult(session, error);
            }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AuthProviderImpl that = (AuthProviderImpl) o;
        // Only appId and provider take part, so two instances for the same pair are equal and hash
        // alike even with different managers or listeners.
        return Objects.equals(appId, that.appId) &&
                Objects.equals(provider, that.provider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(appId, provider);
    }
}
