/*
 * Hosts one web app inside the container activity. On create or on a new intent it looks up the
 * pending app whose description equals the intent's app id, prepares the theme colors and a base64
 * PNG icon, then loads either the app's license URL or a local fallback page that carries name,
 * message, colors and icon as query parameters. WebView and HTTP errors send the view to that same
 * fallback page. Access token, refresh and login requests from the web app are resolved against
 * the matched app's auth sessions, and results go back through the inherited forward methods. One
 * field tracks the current dialog: focus control events are routed to it while it is showing, and
 * it is dismissed on pause.
 */
package com.bosch.myspin.myspinui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bosch.myspin.htmlcontainer.AccessTokenError;
import com.bosch.myspin.htmlcontainer.BaseContainerAppActivity;
import com.bosch.myspin.htmlcontainer.LoginRequestError;
import com.bosch.myspin.htmlcontainer.MySpinWebViewErrorListener;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;
import com.bosch.myspin.keyboardlib.FocusEventDispatcher;
import com.bosch.myspin.keyboardlib.LoginRequest;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppLicense;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.ConnectionStateListener;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LoginState;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.launcherlib.OperationCallback;
import com.bosch.myspin.serversdk.ActivityTracker;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class WebAppActivity extends BaseContainerAppActivity implements MySpinWebViewErrorListener,
        ActivityTracker.Callback {

    /**
     * App id used with loadNewApp when the fallback page is shown instead of a real web app.
     */
    private static final String ERROR_PAGE_APP_ID = "myspin_webapp_error_page";

    /**
     * Pending app matched by setupWebApp; it is only assigned on a match, so an earlier match is
     * kept when a later id finds none.
     */
    private AppInfo mWebApp;

    private static final String TAG = "MS-HTML:WebAppActivity";

    private static final String DEFAULT_APPNAME = "Unknown";
    /**
     * Edge length, in pixels, that the icon bitmap is scaled to in loadResources before PNG
     * encoding.
     */
    private static final int ICON_SIZE = 70;

    /**
     * Six hex digits in RRGGBB form with alpha dropped, appended as they are to the fallback page
     * URL.
     */
    private String mPrimColor;
    private String mSecColor;
    /**
     * Icon as a data URI; it stays null when the app has no bitmap icon, and getErrorUrl then
     * omits the icon parameter.
     */
    private String mEncodedIcon;

    /**
     * Dialog last shown by showDialog; focus control events go to it while it is showing, and
     * dismissDialog sets it back to null.
     */
    private FocusAwareDialog mCurrentDialog;

    /**
     * Finishes the activity only on DISCONNECTED; every other state is ignored. Added in onCreate
     * and removed in onDestroy.
     */
    private final ConnectionStateListener mMySpinDisconnectedHandler = new ConnectionStateListener() {
        @Override
        public void onConnectionStateChanged(final MySpinConnectionState mySpinConnectionState) {
            if (mySpinConnectionState == MySpinConnectionState.DISCONNECTED) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // The extra holds the app id, compared against each pending app's description; a null id
        // matches nothing.
        setupWebApp(getIntent().getStringExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID"));
        ActivityTracker.getInstance().registerActivity(WebAppActivity.class);

        LauncherManager.getInstance().getLauncher().addConnectionListener(mMySpinDisconnectedHandler);

        // Remote debugging is explicitly disabled for WebApps.
        setRemoteDebuggingAllowed(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        ActivityTracker.getInstance().notifyActivityResumed();

        SdkInfo.getInstance().setActive(true);
        // The same disconnected check runs on every resume, so the activity closes if the
        // connection was lost while it was in the background.
        if (LauncherManager.getInstance().getLauncher().getBlockScreen() == MySpinConnectionState.DISCONNECTED) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        // The dialog is dismissed before pausing, and the SDK stays active only while the launcher
        // is still connected.
        dismissCurrentDialog();
        SdkInfo.getInstance().setActive(LauncherManager.getInstance().getLauncher().isConnected());
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused activity receives a new app id and runs the full lookup and load again.
        setupWebApp(intent.getStringExtra("com.bosch.myspin.EXTRA_HTML_CONTAINER_APP_ID"));
    }

    private void setupWebApp(String appId) {
        try {
            // The first pending app whose description equals appId is taken, and the loop stops
            // there.
            for (AppInfo appInfo : LauncherManager.getInstance().getLauncher().getAppList().getPendingApps()) {
                if (appInfo.getDescription().equals(appId)) {
                    mWebApp = appInfo;
                    break;
                }
            }

        } catch (WrappedKeyboardException e) {
            // Only logged; loading continues and, if no app was matched, the fallback page is
            // shown below.
            Log.e(TAG, "WebApps could not be get: " + e.getMessage());
        }

        // Runs before both branches because the fallback URL needs the colors and the icon.
        loadResources();

        if (isValid()) {
            // isValid has already checked that the license exists and the URL is not empty;
            // surrounding whitespace is trimmed before loading.
            String url = Objects.requireNonNull(mWebApp.getLicense()).getUrl().trim();
            loadNewApp(mWebApp.getDescription(), url);
        } else {
            // The fallback page is loaded under ERROR_PAGE_APP_ID with the generic error text as
            // its message.
            loadNewApp(ERROR_PAGE_APP_ID, getErrorUrl("The Web App (or one of its required parameters) was not set " +
                    "correctly", getString(AppResources.string.error_generic)));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LauncherManager.getInstance().getLauncher().removeConnectionListener(mMySpinDisconnectedHandler);
    }

    /**
     * Loads the CSS Colors and the icon of the App
     */
    private void loadResources() {

        int primary = ContextCompat.getColor(getApplicationContext(), AppResources.color.primary);
        int secondary = ContextCompat.getColor(getApplicationContext(), AppResources.color.secondary);

        // The mask keeps the low 24 bits and %06X pads to six digits, so 0xFF3366CC gives "3366CC"
        // and 0xFF0000FF gives "0000FF".
        mPrimColor = String.format("%06X", (primary & 0xFFFFFF));
        mSecColor = String.format("%06X", (secondary & 0xFFFFFF));

        if (mWebApp != null) {
            Drawable icon = mWebApp.getIcon();
            Bitmap bitmap = null;

            // Only a BitmapDrawable icon is encoded; any other drawable type leaves mEncodedIcon
            // unchanged.
            if (icon instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) icon).getBitmap();
            }

            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // The icon is scaled to ICON_SIZE square with filtering off, whatever its aspect
                // ratio.
                Bitmap iconBitmap = Bitmap.createScaledBitmap(bitmap, ICON_SIZE, ICON_SIZE, false);
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] bytes = baos.toByteArray();
                // NO_WRAP keeps the base64 on one line, so the data URI has no line breaks;
                // getErrorUrl URI-encodes it again.
                mEncodedIcon = "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        }
    }

    @Override
    protected Pair<String, String> getUserNamePassword() {
        // Without a matched web app with a license (the fallback page) there are no credentials.
        if (mWebApp == null || mWebApp.getLicense() == null) {
            return null;
        }
        return new Pair<>(Objects.requireNonNull(mWebApp.getLicense()).getUserName(),
                mWebApp.getLicense().getPassword());
    }

    @Override
    public String getHtmlContainerAppId() {
        if (mWebApp == null) {
            // Throws instead of returning a default, so callers may only use it after a web app
            // was matched.
            throw new RuntimeException("WebApp was not initialized!");
        }

        return mWebApp.getDescription();
    }

    @Override
    public void onHttpError(WebView webView, int errorCode) {
        // The HTTP error text serves as the message, and the code is added in parentheses for the
        // log and the fault string.
        String message = getString(AppResources.string.error_http);
        Log.i(TAG, String.format("onHttpError: %s (%s)", message, errorCode));
        // Exposes a HostCallbackHolder to the page's JavaScript under the name WebAppInterface
        // before the fallback page loads, so the page can call back into this activity.
        webView.addJavascriptInterface(new HostCallbackHolder(this), "WebAppInterface");
        webView.loadUrl(getErrorUrl(String.format("%s (%s)", message, errorCode), message));
    }

    @Override
    public void onWebViewError(WebView webView, int errorCode) {
        String errorMessage = getString(AppResources.string.error_webview);
        String faultCodeName;

        // Turns WebViewClient error constants into readable fault names, combined with the numeric
        // code as "NAME (code)".
        switch (errorCode) {
            case WebViewClient.ERROR_AUTHENTICATION:
                faultCodeName = "ERROR AUTHENTICATION";
                break;
            case WebViewClient.ERROR_BAD_URL:
                faultCodeName = "ERROR BAD URL";
                break;
            case WebViewClient.ERROR_CONNECT:
                faultCodeName = "ERROR CONNECT";
                break;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                faultCodeName = "ERROR FAILED SSL HANDSHAKE";
                break;
            case WebViewClient.ERROR_FILE:
                faultCodeName = "ERROR FILE";
                break;
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                faultCodeName = "ERROR FILE NOT FOUND";
                break;
            case WebViewClient.ERROR_IO:
                faultCodeName = "ERROR IO";
                break;
            case WebViewClient.ERROR_HOST_LOOKUP:
                faultCodeName = "ERROR HOST LOOKUP";
                break;
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                faultCodeName = "ERROR PROXY AUTHENTICATION";
                break;
            case WebViewClient.ERROR_REDIRECT_LOOP:
                faultCodeName = "ERROR REDIRECT LOOP";
                break;
            case WebViewClient.ERROR_TIMEOUT:
                faultCodeName = "ERROR TIMEOUT";
                break;
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                faultCodeName = "ERROR TOO MANY REQUESTS";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_AUTH_SCHEME:
                faultCodeName = "ERROR UNSUPPORTED AUTH SCHEME";
                break;
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                faultCodeName = "ERROR UNSUPPORTED SCHEME";
                break;
            // Code -1 gets its own name instead of falling to the default branch.
            case -1:
                faultCodeName = "ERROR MISSING CACHE";
                break;
            // For any unlisted code the message also switches from the WebView error text to the
            // generic one.
            default:
                errorMessage = getString(AppResources.string.error_generic);
                faultCodeName = "ERROR UNKNOWN";
                break;
        }

        Log.i(TAG, String.format("onHttpError: %s (%s)", errorMessage, errorCode));
        webView.addJavascriptInterface(new HostCallbackHolder(this), "WebAppInterface");
        webView.loadUrl(getErrorUrl(String.format("%s (%s)", faultCodeName, errorCode), errorMessage));
    }

    /**
     * Valid only when an app was matched, it has a license, and the license URL is not empty; each
     * failed check is logged at debug level.
     */
    private boolean isValid() {
        if (mWebApp == null) {
            Log.d(TAG, "WebApp was not set correctly.");  //\NON-NLS
            return false;
        }

        AppLicense appLicense = mWebApp.getLicense();

        if (appLicense == null) {
            Log.d(TAG, "WebApp does not have WebAppProperties.");  //\NON-NLS
            return false;
        }

        if (appLicense.getUrl().isEmpty()) {
            Log.d(TAG, "WebApp does not have an URL.");  //\NON-NLS
            return false;
        }

        return true;
    }

    /**
     * Name chain: localized name, then package name when that is null or empty, and "Unknown" when
     * no app was matched.
     */
    private String getAppName() {
        if (mWebApp == null) {
            return DEFAULT_APPNAME;
        }

        String name = mWebApp.getLocalizedName(null);
        if (name == null || name.isEmpty()) {
            name = mWebApp.getPackageName();
        }

        return name;
    }

    private String getErrorUrl(String faultString, String errorMessage) {

        StringBuilder url = new StringBuilder("file:///android_asset/fallbackpage.html");

        url.append("?name=");
        // Name, message and icon are URI-encoded; the colors are plain hex digits and are
        // appended as they are.
        url.append(Uri.encode(getAppName()));

        url.append("&message=");
        url.append(Uri.encode(errorMessage));

        url.append("&pcolor=");
        url.append(mPrimColor);

        url.append("&scolor=");
        url.append(mSecColor);

        if (mEncodedIcon != null) {
            url.append("&icon=");
            // Uri.encode percent-encodes the ':', ';', ',', '/', '+' and '=' of the data URI so
            // they cannot split the query string.
            url.append(Uri.encode(mEncodedIcon));
        }

        return url.toString();
    }

    @Override
    public void onReload() {
        // After the base reload, the real app is loaded again only when it is valid; otherwise
        // nothing more is loaded.
        super.onReload();
        if (isValid()) {
            String url = Objects.requireNonNull(mWebApp.getLicense()).getUrl().trim();
            loadNewApp(mWebApp.getDescription(), url);
        }
    }

    /**
     * Method to forward the requested access token to the Web App.
     */
    private void forwardAccessTokenRequestResult(
            final String provider, final String accessToken, final long validUntil, final AuthException exception) {
        // With no exception the error stays null and the token is forwarded as it is.
        AccessTokenError accessTokenError = null;
        if (exception != null) {
            try {
                // If the conversion throws IllegalArgumentException, the error is logged and the
                // token is still forwarded, with a null error.
                accessTokenError = convertWebAccessTokenError(exception);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Error can't be forwarded: " + e.toString());   //\NON-NLS
            }
        }

        // Called exactly once per request, whether it succeeded or failed.
        forwardRequestedAccessToken(provider, accessToken, validUntil, accessTokenError);
    }

    /**
     * Method to forward the refresh of the access token to the Web App.
     */
    private void forwardAccessTokenRefreshResult(final String provider, final AuthException exception) {
        // Same pattern as the request path, but only the provider and the error are forwarded.
        AccessTokenError accessTokenError = null;
        if (exception != null) {
            try {
                accessTokenError = convertWebAccessTokenRefreshError(exception);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "Error can't be forwarded: " + e.toString());   //\NON-NLS
            }
        }

        forwardRefreshResponse(provider, accessTokenError);

    }

    private AccessTokenError convertWebAccessTokenError(AuthException exception)
            throws IllegalArgumentException {
        // Only ALREADY_IN_PROGRESS and NOT_LOGGED_IN keep their specific meaning; every other code
        // becomes ACCESS_TOKEN_REQUEST_FAILED.
        switch (exception.getErrorCode()) {
            case ALREADY_IN_PROGRESS:
                return AccessTokenError.ALREADY_IN_PROGRESS;
            case NOT_LOGGED_IN:
                return AccessTokenError.NOT_LOGGED_IN;
            default:
                return AccessTokenError.ACCESS_TOKEN_REQUEST_FAILED;
        }
    }

    private AccessTokenError convertWebAccessTokenRefreshError(AuthException exception)
            throws IllegalArgumentException {
        // Same mapping as the request path, except that the fallback is
        // ACCESS_TOKEN_REFRESH_FAILED.
        switch (exception.getErrorCode()) {
            case ALREADY_IN_PROGRESS:
                return AccessTokenError.ALREADY_IN_PROGRESS;
            case NOT_LOGGED_IN:
                return AccessTokenError.NOT_LOGGED_IN;
            default:
                return AccessTokenError.ACCESS_TOKEN_REFRESH_FAILED;
        }
    }

    @Override
    public void requestAccessToken(final String provider) {
        // An unknown provider is answered at once with an empty token, validity 0 and
        // PROVIDER_NOT_FOUND.
        AuthSession session = retrieveWebAppLoginForProvider(provider);
        if (session != null) {
            session.requestAccessToken(new OperationCallback() {
                @Override
                public void onOperationComplete(final String provider, final String accessToken, final long validUntil,
                        final AuthException exception) {
                    // The callback's own provider parameter shadows the outer one, so the provider
                    // reported by the session is the one forwarded.
                    forwardAccessTokenRequestResult(provider, accessToken, validUntil, exception);
                }
            });
        } else {
            Log.w(TAG, "Can't request AccessToken, as the requested provider " + provider +  //\NON-NLS
                    " can't be found.");
            forwardRequestedAccessToken(provider, "", 0, AccessTokenError.PROVIDER_NOT_FOUND); //\NON-NLS
        }
    }

    @Override
    public void refreshAccessToken(final String provider) {
        AuthSession session = retrieveWebAppLoginForProvider(provider);
        if (session != null) {
            session.refreshAccessToken(new OperationCallback() {
                @Override
                public void onOperationComplete(final String provider, final String accessToken, final long validUntil,
                        final AuthException exception) {
                    // The token and validity passed to the callback are dropped here; a refresh
                    // answer carries only the provider and the error.
                    forwardAccessTokenRefreshResult(provider, exception);
                }
            });
        } else {
            Log.w(TAG, "Can't refresh AccessToken, as the requested provider " + provider +  //\NON-NLS
                    " can't be found.");
            forwardRefreshResponse(provider, AccessTokenError.PROVIDER_NOT_FOUND);
        }
    }

    @Override
    public void requestLogins(final List<String> mandatoryProviders, final List<String> optionalProviders) {
        boolean errorInRequest = false;
        final List<LoginRequest> loginRequests = new ArrayList<>();
        // The set merges both lists, so a provider named in both is asked for once, and it counts
        // as mandatory because it is in mandatoryProviders.
        Set<String> providerSet = new HashSet<>(mandatoryProviders);
        providerSet.addAll(optionalProviders);

        // HashSet order is unspecified, so when several providers fail, which error gets sent can
        // vary.
        for (String provider : providerSet) {
            AuthSession session = retrieveWebAppLoginForProvider(provider);

            if (session != null && session.getLoginState() == LoginState.LOGGEDOUT) {
                final boolean mandatory = mandatoryProviders.contains(provider);
                loginRequests.add(new LoginRequest(mWebApp, session, mandatory));
            } else if (session != null && session.getLoginState() != LoginState.LOGGEDOUT) {
                // The first provider that is not logged out stops the loop with ALREADY_LOGGED_IN,
                // and any requests collected so far are discarded.
                errorInRequest = true;
                forwardLoginRequestResponse(LoginRequestError.ALREADY_LOGGED_IN);
                break;
            } else if (session == null) {
                errorInRequest = true;
                // An unknown provider stops the loop the same way, with PROVIDER_NOT_FOUND.
                forwardLoginRequestResponse(LoginRequestError.PROVIDER_NOT_FOUND);
                break;
            }
        }

        if (!errorInRequest) {
            LauncherProviders.setLoginRequests(loginRequests, this);
            // The flag is true when at least one provider is mandatory, which selects the
            // "required" texts and the go-home-on-dismiss behavior.
            showLoginRequestDialog(!mandatoryProviders.isEmpty());
        }
    }

    /**
     * Shows the Dialog where the user has to confirm the Login Request.
     */
    private void showLoginRequestDialog(final boolean allProvidersOptional) {
        String positive;
        String message;
        // True means a mandatory provider exists, so the required button and message are used.
        if (allProvidersOptional) {
            positive = getString(AppResources.string.login_request_required_button);
            message = getString(AppResources.string.login_request_required_message);
        } else {
            positive = getString(AppResources.string.login_request_optional_button);
            message = getString(AppResources.string.login_request_optional_message);
        }

        Drawable icon = mWebApp.getIcon();

        // Button callback to dismiss the popup on a confirmation
        DialogFactory.OnButtonClickListener confirmListener = new DialogFactory.OnButtonClickListener() {
            @Override
            public void onClick(final FocusAwareDialog dialog, final int whichButton) {
                // dismissDialog acts only when this dialog is still the current one.
                dismissDialog(dialog);
            }
        };

        // Passed to SdkInfo.showDialog as the dismiss listener. When it runs, it forwards a null
        // login response and, in the mandatory case, also resets the app and opens the launcher
        // home.
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialog) {
                forwardLoginRequestResponse(null);
                if (allProvidersOptional) {
                    resetApp();

                    // create intent to go back to Home screen of launcher
                    Intent intent = new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME");
                    // An implicit intent with the launcher home action, with no target component
                    // set.
                    startActivity(intent);
                }
            }
        };

        // A single-button icon dialog titled with the app name and showing the app's own icon.
        FocusAwareDialog dialog = DialogFactory.newIconDialog(this, AppResources.style.dialog)
                .setIcon(icon)
                .setText(message)
                .setButton(0, positive, confirmListener, true)
                .setTitle(getAppName())
                .build();

        // showDialog first dismisses any dialog that is already showing, so only one login dialog
        // is tracked at a time.
        showDialog(dialog, dismissListener);
    }

    @Override
    protected MySpinWebViewErrorListener getErrorListener() {
        return this;
    }

    /**
     *
     * @param provider
     * @return The last {@link AuthSession} of the {@link AppInfo} whose provider matches the specified one,
     * or null if none has been found.
     */
    private AuthSession retrieveWebAppLoginForProvider(final String provider) {
        // Matches provider against each session's user id without breaking, so the last match
        // wins; a null session list or no match returns null.
        List<AuthSession> sessions = mWebApp.getSessions();
        AuthSession webAppLoginForProvider = null;
        if (sessions != null) {
            for (AuthSession session : sessions) {
                if (session.getUserId().equals(provider)) {
                    webAppLoginForProvider = session;
                }
            }
        }
        return webAppLoginForProvider;
    }

    /**
     * The empty override makes the system back press do nothing, so the activity stays open.
     */
    @Override
    public void onBackPressed() {
    }


    /**
     * Checks whether car and screen are currently in Touch Mode.
     * @return Returns true when in Focus Mode and false when in Touch Mode.
     */
    private boolean isInFocusMode() {
        // Focus mode is simply the inverse of the decor view's touch mode.
        return !getWindow().getDecorView().isInTouchMode();
    }

    @Override
    public void onFocusControlEvent(final MySpinFocusControlEvent event) {

        // With no dialog showing, the base class handles the event normally.
        if (mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            // Handle Focus Control Event as usual
            super.onFocusControlEvent(event);

        } else {
            Window dialogWindow = mCurrentDialog.getWindow();
            View dialogContent = mCurrentDialog.getRootView();
            // The event's raw key code; code 4 is the one passed to handleBackKeyForDialog.
            int keyCode = event.getKeyCode();

            // In touch mode only actions 1 and 1011 act, by releasing the dialog's focus; other
            // events are dropped.
            if (dialogWindow != null && dialogWindow.getDecorView().isInTouchMode()) {
                // In touch mode, simply release focus
                if (event.getAction() == 1 || event.getAction() == 1011) {
                    mCurrentDialog.releaseFocus();
                }

            } else {
                // Parse Focus Control Event and send all other key events to the Dialog
                if (keyCode == 4 && handleBackKeyForDialog(event.getAction())) {
                    // Back key already handled.

                } else if (dialogWindow != null && dialogContent != null) {
                    // Let the dispatcher handle all other keys.
                    FocusEventDispatcher.dispatchFocusEvent(event, dialogContent, dialogWindow);

                } else {
                    // Reached when the dialog has no window or root view; the event is only
                    // logged.
                    Log.w(TAG, "Focus control event can't be handled for dialog. (window or rootView is missing)."); //\NON-NLS
                }
            }
        }
    }

    /**
     * Handles the BACK Key when {@link FocusAwareDialog} is active.
     * @param action The action of the BACK key event forwarded by
     *          {@link #onFocusControlEvent(MySpinFocusControlEvent)}
     * @return Returns true after BACK KeyCode was handled and false if the event can be handled
     * by the Dialog.
     */
    private boolean handleBackKeyForDialog(int action) {
        // The key code stored by the dispatcher from earlier events; it is reset after a dismissal
        // so the next event starts from a clean state.
        int lastKeyCode = FocusEventDispatcher.getLastKeyCode();
        // Dismisses only for action 1 or 2000 when the previous key code was 0 or 4.
        if ((lastKeyCode == 0 || lastKeyCode == 4) &&
                (action == 1 || action == 2000)) {

            // Closes the current dialog, which also runs its registered dismiss listener.
            dismissDialog(mCurrentDialog);
            FocusEventDispatcher.resetKeyState();
            return true;
        }

        return false;
    }

    private void showDialog(FocusAwareDialog dialog, DialogInterface.OnDismissListener dismissListener) {
        // A dialog that is already showing is dismissed first, so that at most one dialog is
        // tracked.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            dismissDialog(mCurrentDialog);
        }

        SdkInfo.getInstance().showDialog(dialog, null, dismissListener);
        // Assigned before showRestoringFocus so that focus events arriving during the show already
        // reach this dialog.
        mCurrentDialog = dialog;
        mCurrentDialog.showRestoringFocus(isInFocusMode());
    }

    /**
     * Dismisses the {@link FocusAwareDialog} if it is the current one.
     * @param dialog The dialog which should be dismissed.
     */
    private void dismissDialog(FocusAwareDialog dialog) {
        // The identity check keeps a stale dialog's button from clearing a newer current dialog.
        if ((mCurrentDialog == dialog)) {
            dialog.dismiss();
            mCurrentDialog = null;

        }
    }

    /**
     * Dismisses the current active {@link FocusAwareDialog} if it is visible.
     */
    private void dismissCurrentDialog() {
        // Used from onPause; a dialog that is not showing is left untouched.
        if (mCurrentDialog != null && mCurrentDialog.isShowing()) {
            dismissDialog(mCurrentDialog);
        }
    }
}
