/*
 * Lets the WebView load file: pages itself and hands every other URL to the system as an
 * ACTION_VIEW intent, so links open outside the app.
 */
package com.bosch.myspin.disconnected.launcher;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web view client of the document pages: the page itself stays local; links open outside the
 * app, in the browser or the app that handles them.
 */
public class SafeWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        final Uri uri = Uri.parse(url);
        if ("file".equals(uri.getScheme())) {
            // Returning false lets the WebView load the local page itself.
            return false;
        }
        try {
            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (final ActivityNotFoundException e) {
            // no app for the link: it stays where it is
        }
        // true is returned even when no app took the link, so the WebView never navigates away
        // from the current page.
        return true;
    }
}
