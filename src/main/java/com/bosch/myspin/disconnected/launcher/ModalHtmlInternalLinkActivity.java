/*
 * Displays one bundled HTML document in a modal screen and lets the user share an exported copy of
 * it. onCreate plays the modal enter animation, binds the title, export and back buttons and a
 * transparent, uncached WebView, then passes the intent's differentiator string to showDocument.
 * showDocument picks the title, raw resource, export name and not-found message for that document,
 * gets the HTML through PdfExportHelper and loads it into the WebView. The back button and the
 * system back key share onBackPressed, so both play the same exit animation.
 */
package com.bosch.myspin.disconnected.launcher;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.ActivityStyler;
import com.bosch.myspin.keyboardlib.PdfExportHelper;
import com.bosch.myspin.keyboardlib.HtmlLoader;
import com.bosch.myspin.launcherlib.LauncherManager;

/**
 * Shows one of the app's information documents (app description, terms of use, legal notices, ...)
 * chosen by the intent extra "INTERNAL_LINK_DIFFERENTIATOR" and allows exporting it.
 */
public class ModalHtmlInternalLinkActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Renders the document; it is configured in onCreate before showDocument loads content into
     * it.
     */
    protected WebView mWebView;
    /**
     * Loader for the raw HTML resource chosen in showDocument, handed to PdfExportHelper.loadHtml.
     */
    protected HtmlLoader mAppListAdapter;

    /**
     * Title text set per document in showDocument, so it must be bound before that call.
     */
    private TextView mTvTitle;

    @Override
    public final void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Right-to-left layouts get the mirrored enter animation; the second argument animates the
        // screen underneath while this one enters.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(ResourceIds.AnimRes.modalEnterRtl, ResourceIds.AnimRes.modalHold);
        } else {
            overridePendingTransition(ResourceIds.AnimRes.modalEnter, ResourceIds.AnimRes.modalHold);
        }

        // requestWindowFeature has to run before setContentView, because Android rejects window
        // features once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceIds.LayoutRes.activityModalHtml);
        ActivityStyler.apply(this, ResourceIds.StyleRes.modalActivity);

        mTvTitle = (TextView) findViewById(ResourceIds.IdRes.modalTitle);
        mTvTitle.setGravity(Gravity.CENTER);

        final ImageView imvExportHandle = (ImageView)findViewById(ResourceIds.IdRes.modalExportButton);
        imvExportHandle.setOnClickListener(this);

        final ImageView imvBackHandle = (ImageView)findViewById(ResourceIds.IdRes.modalBackButton);
        imvBackHandle.setOnClickListener(this);

        mWebView = (WebView) findViewById(ResourceIds.IdRes.modalWebView);
        // A transparent background lets the modal style show behind the page, and LOAD_NO_CACHE
        // makes every load read fresh content.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // The extra is expected to be one of the names handled in showDocument, for example
        // "TERMS_OF_USE", which loads the eula resource and exports under the name "eula".
        showDocument(getIntent().getStringExtra("INTERNAL_LINK_DIFFERENTIATOR"));
    }

    /**
     * @param differentiator the differentiator as enum value represented by a String.
     */
    private void showDocument(@NonNull final String differentiator) {
        // Both stay null unless a case below matches; they become the export base name and the
        // message shown when the document is not found.
        String strUsedInExportName = null;
        String strOnErrNoRView = null;

        // Each case sets four things together: the title, the raw resource, the export name and
        // the not-found message, so a new document type needs all four.
        switch (differentiator) {
            case "APP_DESCRIPTION":
                mTvTitle.setText(getString(ResourceIds.StringRes.appDescriptionTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.appDescription);
                strUsedInExportName = "app_description";
                strOnErrNoRView = "App description not found";
                break;
            case "TERMS_OF_USE":
                mTvTitle.setText(getString(ResourceIds.StringRes.termsOfUseTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.eula);
                strUsedInExportName = "eula";
                strOnErrNoRView = "EULA not found";
                break;
            case "FOSS_INFORMATION":
                mTvTitle.setText(getString(ResourceIds.StringRes.fossInformationTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.oss);
                strUsedInExportName = "oss";
                strOnErrNoRView = "Free and Open Software Content not found";
                break;
            case "THIRD_PARTY_CONTENT":
                mTvTitle.setText(getString(ResourceIds.StringRes.thirdPartyContentTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.thirdPartyContent);
                strUsedInExportName = "third_party_content";
                strOnErrNoRView = "Third Party Content not found";
                break;
            case "DATA_PROTECTION_NOTICE":
                mTvTitle.setText(getString(ResourceIds.StringRes.dataProtectionTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.dataProtection);
                strUsedInExportName = "data_protection";
                strOnErrNoRView = "Data Protection Content not found";
                break;
            case "LEGAL_NOTICE":
                mTvTitle.setText(getString(ResourceIds.StringRes.legalNoticeTitle));
                mAppListAdapter = new HtmlLoader(this, ResourceIds.RawRes.legalNotices);
                strUsedInExportName = "legal_notices";
                strOnErrNoRView = "Legal notices not found";
                break;
            default:
                break;
        }

        // loadHtml also gets the launcher's current region, so the launcher must be available
        // here.
        final String strLinkContent = PdfExportHelper.loadHtml(mAppListAdapter, strUsedInExportName,
                strOnErrNoRView, LauncherManager.getInstance().getLauncher().getCurrentRegion(), this);
        // The base URL points at the asset css folder, so relative stylesheet links in the HTML
        // resolve there; no history URL is kept.
        mWebView.loadDataWithBaseURL("file:///android_asset/css/", strLinkContent,
                "text/html", "UTF-8", null);

    }

    @Override
    public void onBackPressed() {
        // The super call finishes the activity, and overridePendingTransition after it sets the
        // exit animation for that finish, mirrored for right-to-left layouts.
        super.onBackPressed();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            overridePendingTransition(ResourceIds.AnimRes.modalHold, ResourceIds.AnimRes.modalExitRtl);
        } else {
            overridePendingTransition(ResourceIds.AnimRes.modalHold, ResourceIds.AnimRes.modalExit);
        }
    }

    @Override
    public void onClick(final View view) {
        // The back button reuses onBackPressed so that it plays the same exit animation as the
        // system back key.
        if (view.getId() == ResourceIds.IdRes.modalBackButton) {
            onBackPressed();
        } else if (view.getId() == ResourceIds.IdRes.modalExportButton) {
            final Intent shareIntent = PdfExportHelper.createExportIntent(this, this.getPackageName());
            // A null export intent is ignored without any log entry.
            if (shareIntent != null) {
                // The chooser opens only when at least one installed app can handle the share
                // intent; otherwise a warning is logged.
                if (shareIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(Intent.createChooser(shareIntent, ""));
                } else {
                    Log.w("MySpin:ModalActivity", "Could not export pdf. No compatible app installed.");
                }
            }
        }
    }
}
