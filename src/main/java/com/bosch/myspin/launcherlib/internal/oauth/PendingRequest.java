package com.bosch.myspin.launcherlib.internal.oauth;

import com.bosch.myspin.launcherlib.AuthCallback;

import java.util.Objects;

/**
 * Identity depends only on the AuthProviderImpl, not the callback. A key built with the one-argument
 * constructor therefore finds an entry stored with a callback.
 */
class PendingRequest {
    private AuthProviderImpl request;
    private AuthCallback callback;

    PendingRequest(AuthProviderImpl request) {
        this.request = request;
    }

    PendingRequest(AuthProviderImpl request, AuthCallback callback) {
        this.request = request;
        this.callback = callback;
    }

    AuthProviderImpl getRequest() {
        return request;
    }

    AuthCallback getCallback() {
        return callback;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PendingRequest that = (PendingRequest) o;
        return Objects.equals(getRequest(), that.getRequest());
    }

    @Override
    public int hashCode() {
        // equals() compares just the request, so the request's hash code is used.
        return request.hashCode();
    }
}
