/*
 * Keeps one static WebView, set and cleared through setWebView, and loads script URLs into it.
 * webViewExecuteCommand calls loadUrl directly when already on the main thread and otherwise posts
 * the load to the view, so it always runs on the UI thread; with no view set, the command is
 * logged and dropped.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

/**
 * Sends script commands to the shown map page. The commands run on the UI thread, whatever thread
 * they are sent from.
 */
public final class WebViewBridge {

    private static WebView webView;

    private WebViewBridge() {
    }

    /**
     * Sets the web view that shows the map page; null when it is destroyed.
     */
    static void setWebView(WebView view) {
        webView = view;
    }

    /**
     * Runs a command on the map page.
     *
     * @param command the command, a "javascript:" URL
     */
    public static void webViewExecuteCommand(final String command) {
        // The field is read once, so a concurrent setWebView(null) cannot null the view between
        // the check and the load; a posted load keeps using this view even if it is replaced
        // meanwhile.
        final WebView view = webView;
        if (view == null) {
            Log.w("MySpin:WebViewBridge", "No map page for " + command);
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.loadUrl(command);
        } else {
            view.post(new Runnable() {
                @Override
                public void run() {
                    view.loadUrl(command);
                }
            });
        }
    }
}
