/*
 * Shows the EULA text for a region in a web view as a page without a header. The region comes from
 * the fragment arguments read in onCreateView, under the key that ModalRegionChangeActivity puts
 * into the bundle. onAttach creates the HTML loader and loadContent uses the loader and the region
 * to produce the HTML it displays.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.SafeWebViewClient;
import com.bosch.myspin.keyboardlib.HtmlLoader;
import com.bosch.myspin.keyboardlib.PdfExportHelper;
import com.bosch.myspin.keyboardlib.WebPageFragment;
import com.bosch.myspin.launcherlib.Region;

public class EulaFragment extends WebPageFragment {
    /**
     * May stay null when no arguments are set; it is handed to loadHtml as it is.
     */
    private Region region;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        htmlLoader = new HtmlLoader(activity, ResourceIds.RawRes.eula);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getArguments() != null) {
            // The key must match the one ModalRegionChangeActivity uses when it builds the bundle.
            region = getArguments().getParcelable("MODAL_EULA_BUNDLE_KEY_REGION");
        }
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Loads the EULA HTML content for the region into the webView.
     */
    @Override
    protected void loadContent() {
        loadingView.setBackground(null);
        // Overview mode without a wide viewport, together with the single column layout, fits the
        // text to the screen width so the user does not have to scroll sideways.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.setWebViewClient(new SafeWebViewClient());
        // "EULA not found" is passed to loadHtml along with the resource name, the region and the
        // activity.
        String html = PdfExportHelper.loadHtml(
                htmlLoader,
                "eula",
                "EULA not found",
                region,
                getActivity());

        // The base URL lets relative stylesheet links in the HTML resolve against the app's css
        // asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/css/", html, "text/html", "UTF-8", null);
    }

    /**
     * Hides the header view.
     */
    @Override
    protected void setupHeader() {
        headerView.setVisibility(View.GONE);
    }
}
