package com.bosch.myspin.htmlcontainer;

import android.webkit.WebView;

/**
 * Listener for load errors of the web app's main page.
 */
public interface MySpinWebViewErrorListener {

    /**
     * Called when the server answered with an HTTP error status.
     */
    void onHttpError(WebView webView, int errorCode);

    /**
     * Called when the page could not be loaded; the code is one of the WebViewClient ERROR_
     * constants.
     */
    void onWebViewError(WebView webView, int errorCode);
}
