/*
 * Base class for pages that show HTML text in a WebView under a sub page header. onCreateView
 * inflates the shared layout, prepares the header and the WebView, and then calls the subclass
 * hooks setupHeader and loadContent. Subclasses must create htmlLoader before that;
 * AppDescriptionFragment and PrivacyFragment do it in onAttach and implement loadContent by
 * calling loadHtml.
 */
package com.bosch.myspin.keyboardlib;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.launcherlib.LauncherManager;

/**
 * The abstract base class for all fragments which loads its content from html files.
 */

public abstract class WebPageFragment extends LauncherBaseFragment{

    protected WebView webView;
    protected HtmlLoader htmlLoader;
    protected View loadingView;
    protected SubPageHeaderView headerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_page, container, false);

        headerView = (SubPageHeaderView) view.findViewById(R.id.sub_page_header);
        headerView.setNavigationHost(navigationHost);

        webView = (WebView) view.findViewById(R.id.web_view);
        // A fully transparent background lets the layout's own background show through.
        webView.setBackgroundColor(0x00000000);
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        loadingView = view.findViewById(R.id.loading_view);
        // The hooks run only after headerView and webView are assigned, because they use them.
        setupHeader();
        loadContent();
        return view;
    }

    protected void loadHtml(final String htmlFileName, final String errorMessage) {
        // PdfExportHelper builds the text from the loader, the file name, the fallback error
        // message and the launcher's current region.
        String htmlText = PdfExportHelper
                .loadHtml(htmlLoader, htmlFileName,
                        errorMessage,
                           LauncherManager.getInstance().getLauncher().getCurrentRegion(),
                        getContext());
        // The base URL makes relative references in the HTML, such as stylesheets, resolve under
        // the css asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/css/", htmlText, "text/html", "UTF-8", null);
    }

    protected abstract void loadContent();

    protected abstract void setupHeader();
}
