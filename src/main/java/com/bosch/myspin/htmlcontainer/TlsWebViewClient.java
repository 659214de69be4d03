/*
 * Handles TLS, HTTP authentication and load errors for a web app's WebView. An SSL error is let
 * through only when the sole problem is an untrusted issuer and the server certificate verifies
 * directly against the root certificate's public key. Every other SSL error cancels the load and
 * is reported as a failed handshake. HTTP authentication is answered with the stored credentials
 * or cancelled, and main page errors go to the error listener.
 */
package com.bosch.myspin.htmlcontainer;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.util.Log;
import android.util.Pair;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * WebViewClient of the web apps: accepts server certificates signed by the app's own root
 * certificate, answers HTTP authentication with the app's credentials and reports load errors
 * of the main page to the error listener.
 */
public class TlsWebViewClient extends WebViewClient {

    private static final String TAG = "MS-HTML:TlsWebViewClient";

    /** Root certificate to check untrusted server certificates against; may be null. */
    private final Certificate rootCertificate;
    private final MySpinWebViewErrorListener errorListener;
    /** User name and password for HTTP authentication; may be null. */
    private final Pair<String, String> userNamePassword;

    public TlsWebViewClient(Certificate rootCertificate, MySpinWebViewErrorListener errorListener,
            Pair<String, String> userNamePassword) {
        this.rootCertificate = rootCertificate;
        this.errorListener = errorListener;
        this.userNamePassword = userNamePassword;
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // getPrimaryError returns the most severe error in the set, and SSL_UNTRUSTED ranks above
        // the not-yet-valid, expired and id-mismatch errors, so those three are checked
        // separately. A primary error of SSL_DATE_INVALID or SSL_INVALID is rejected here.
        if (error.getPrimaryError() == SslError.SSL_UNTRUSTED
                && !error.hasError(SslError.SSL_IDMISMATCH)
                && !error.hasError(SslError.SSL_EXPIRED)
                && !error.hasError(SslError.SSL_NOTYETVALID)
                && isSignedByRootCertificate(error.getCertificate())) {
            handler.proceed();
        } else {
            Log.w(TAG, "SSL error " + error.getPrimaryError() + " for " + error.getUrl());
            handler.cancel();
            // The listener gets the WebViewClient handshake failure code, from the same code space
            // that onReceivedError uses.
            errorListener.onWebViewError(view, ERROR_FAILED_SSL_HANDSHAKE);
        }
    }

    /**
     * @return true if the server certificate was signed by the root certificate.
     */
    private boolean isSignedByRootCertificate(SslCertificate sslCertificate) {
        if (rootCertificate == null || sslCertificate == null) {
            return false;
        }
        // The bundle from saveState carries the certificate's encoded form under this key; if that
        // entry is missing, the check fails.
        byte[] encoded = SslCertificate.saveState(sslCertificate)
                .getByteArray(BaseContainerAppActivity.BYTE_ARRAY_KEY_TYPE);
        if (encoded == null) {
            return false;
        }
        try {
            Certificate serverCertificate = CertificateFactory.getInstance(BaseContainerAppActivity.CERT_FACTORY_TYPE)
                    .generateCertificate(new ByteArrayInputStream(encoded));
            // verify throws when the signature does not match the root key, so only certificates
            // issued directly by the root pass; one signed by an intermediate certificate is
            // rejected.
            serverCertificate.verify(rootCertificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            Log.w(TAG, "Server certificate not accepted: " + e.getMessage());
            return false;
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        // Credentials are sent only when the pair and both of its parts are present; otherwise the
        // request is cancelled.
        if (userNamePassword != null && userNamePassword.first != null && userNamePassword.second != null) {
            handler.proceed(userNamePassword.first, userNamePassword.second);
        } else {
            handler.cancel();
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // From API 23 on, WebViewClient passes only the errors of the main page on to here.
        Log.w(TAG, "Error " + errorCode + " (" + description + ") loading " + failingUrl);
        errorListener.onWebViewError(view, errorCode);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP errors of subresources such as images or scripts are ignored; only the main
        // document's status, for example 404, reaches the listener.
        if (request.isForMainFrame()) {
            errorListener.onHttpError(view, errorResponse.getStatusCode());
        }
    }
}
