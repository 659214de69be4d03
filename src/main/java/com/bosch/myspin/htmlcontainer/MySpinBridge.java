/*
 * Connects a web app's page and the container in both directions. Methods marked
 * JavascriptInterface run on the WebView's JavaScript thread, so anything touching views or the
 * host is posted to the UI thread, while the id, location and vehicle data getters answer
 * directly. Every call into the page goes through callJs, which builds a guarded call of a global
 * function and evaluates it on the UI thread. Keyboard input runs through the hidden edit field:
 * showKeyboard fills and focuses it, and while it has focus its text changes and editor actions
 * are forwarded to the page.
 */
package com.bosch.myspin.htmlcontainer;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.focuscontrol.MySpinFocusControlEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Bridge between a web app and the container, published to the page as the JavaScript object
 * "myspin". The page calls the methods marked {@link JavascriptInterface}; the container reports
 * to the page by calling the page's global functions named onMySpin..., if the page defines them:
 * <ul>
 *     <li>onMySpinFocusEvent(event): knob and key events as {action, keyCode, eventTime}</li>
 *     <li>onMySpinKeyboardVisibilityChanged(visible)</li>
 *     <li>onMySpinImeInput(text) and onMySpinImeAction(imeAction): input of the car keyboard</li>
 *     <li>onMySpinAccessToken(provider, accessToken, expiresIn, errorCode)</li>
 *     <li>onMySpinAccessTokenRefreshed(provider, errorCode)</li>
 *     <li>onMySpinLoginRequestResponse(errorCode)</li>
 * </ul>
 */
public class MySpinBridge implements TextWatcher, TextView.OnEditorActionListener {

    private static final String TAG = "MS-HTML:MySpinBridge";

    private final WebView webView;
    private final ImeEditText editText;
    private final Activity activity;
    /**
     * Not final, because setHostCallback can swap the host after construction; the posted
     * runnables read whichever host is set when they run.
     */
    private MySpinBridgeHostCallback hostCallback;

    /** true while the web app is in the foreground; focus events only reach an active app. */
    private boolean active;
    /** true between {@link #start()} and {@link #stop()}: the car keyboard input goes to this app. */
    private boolean started;
    /** IME action the page asked for with the last {@link #showKeyboard(String, String)}. */
    private String imeAction;

    /**
     * @param webView the WebView of the web app
     * @param editText the hidden edit field taking the car keyboard input
     * @param activity the activity showing the web app
     * @param hostCallback the host carrying out the requests of the web app
     */
    public MySpinBridge(WebView webView, ImeEditText editText, Activity activity,
            MySpinBridgeHostCallback hostCallback) {
        this.webView = webView;
        this.editText = editText;
        this.activity = activity;
        this.hostCallback = hostCallback;
    }

    /**
     * Sets the host the requests of the web app go to.
     */
    public void setHostCallback(MySpinBridgeHostCallback hostCallback) {
        this.hostCallback = hostCallback;
    }

    /**
     * Sets whether the web app is in the foreground.
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Connects the hidden edit field to this web app, so the car keyboard types into it.
     */
    public void start() {
        // The guard keeps repeated start calls from adding this bridge as text watcher twice,
        // which would forward each change twice.
        if (!started) {
            started = true;
            editText.addTextChangedListener(this);
            editText.setOnEditorActionListener(this);
            SdkInfo.getInstance().registerEditText(editText, null);
        }
    }

    /**
     * Disconnects the hidden edit field from this web app and hides the keyboard.
     */
    public void stop() {
        // Only undoes an earlier start; the keyboard is closed only if the edit field holds the
        // focus.
        if (started) {
            started = false;
            editText.removeTextChangedListener(this);
            editText.setOnEditorActionListener(null);
            closeKeyboard();
        }
    }

    /**
     * Drops the keyboard state of the web app, e.g. before the app is loaded again.
     */
    public void reset() {
        // Clearing imeAction makes a later editor action report done until showKeyboard sets a new
        // action.
        closeKeyboard();
        imeAction = null;
    }

    /**
     * Passes a knob or key event to the web app, while it is active.
     */
    public void onFocusControlEvent(MySpinFocusControlEvent event) {
        // Events that arrive while the app is not active are dropped, not queued.
        if (active) {
            callJs("onMySpinFocusEvent", HtmlBridgeUtils.focusEventToJson(event));
        }
    }

    /**
     * Tells the web app that the car keyboard was shown or hidden.
     */
    public void onKeyboardVisibilityChanged(boolean isVisible) {
        // The boolean goes in unquoted, as the JavaScript literal true or false.
        callJs("onMySpinKeyboardVisibilityChanged", String.valueOf(isVisible));
    }

    /**
     * Passes a requested access token to the web app; a null error means success.
     */
    public void forwardRequestedAccessToken(String providerId, String accessToken, long expiresIn,
            AccessTokenError error) {
        // String values are quoted as JavaScript string literals by JSONObject.quote, while
        // numbers go in as plain text. For example, a null error gives the NONE code as the last
        // argument.
        callJs("onMySpinAccessToken", JSONObject.quote(providerId), JSONObject.quote(accessToken),
                String.valueOf(expiresIn), String.valueOf(toJsCode(error)));
    }

    /**
     * Passes the result of an access token refresh to the web app; a null error means success.
     */
    public void forwardRefreshResponse(String providerId, AccessTokenError error) {
        callJs("onMySpinAccessTokenRefreshed", JSONObject.quote(providerId), String.valueOf(toJsCode(error)));
    }

    /**
     * Passes the result of a login request to the web app; a null error means success.
     */
    public void forwardLoginRequestResponse(LoginRequestError error) {
        int code = error == null ? LoginRequestError.NONE.toJsCode() : error.toJsCode();
        callJs("onMySpinLoginRequestResponse", String.valueOf(code));
    }

    /**
     * Maps a null error to the NONE code, so callers can pass null for success.
     */
    private static int toJsCode(AccessTokenError error) {
        return error == null ? AccessTokenError.NONE.toJsCode() : error.toJsCode();
    }

    /**
     * Calls a global function of the page, if the page defines it, with the given JavaScript
     * argument expressions.
     */
    private void callJs(final String function, String... arguments) {
        // Arguments are pasted in as JavaScript source, so callers must quote strings themselves.
        // For example, callJs("onMySpinKeyboardVisibilityChanged", "true") evaluates if (typeof
        // window.onMySpinKeyboardVisibilityChanged === 'function') {
        // window.onMySpinKeyboardVisibilityChanged(true); }, which does nothing when the page
        // lacks the function.
        final String script = "if (typeof window." + function + " === 'function') { window." + function
                + "(" + TextUtils.join(",", arguments) + "); }";
        // evaluateJavascript must run on the UI thread, and callJs is also reached from the
        // JavaScript thread, for example through requestLogins.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.evaluateJavascript(script, null);
            }
        });
    }

    /**
     * Reloads the web app after clearing its caches.
     */
    @JavascriptInterface
    public void reload() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostCallback.onReload();
            }
        });
    }

    /**
     * @return the id of the web app.
     */
    @JavascriptInterface
    public String getAppId() {
        // Answered directly on the JavaScript thread, so the host's getter is called off the UI
        // thread.
        return hostCallback.getHtmlContainerAppId();
    }

    /**
     * @return the last known location as JSON {coords: {latitude, longitude, accuracy, altitude,
     * bearing, speed}, timestamp}, or {} if none is known.
     */
    @JavascriptInterface
    public String getLastKnownLocation() {
        return HtmlBridgeUtils.locationToJson(hostCallback.getLastKnownLocation()).toString();
    }

    /**
     * @return the last vehicle data of the key as JSON, or null if there is none.
     * @param key the vehicle data key
     * @param platform the platform of the web app; 1 removes line breaks from texts
     */
    @JavascriptInterface
    public String getVehicleData(long key, long platform) {
        try {
            // On a MySpinException the page receives null instead of an error.
            return HtmlBridgeUtils.vehicleDataToJson(SdkInfo.getInstance().getVehicleData(key), platform);
        } catch (MySpinException e) {
            Log.d(TAG, "getVehicleData: " + e.getMessage());
            return null;
        }
    }

    /**
     * Requests an access token; the answer comes through onMySpinAccessToken.
     */
    @JavascriptInterface
    public void requestAccessToken(final String provider) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostCallback.requestAccessToken(provider);
            }
        });
    }

    /**
     * Refreshes an access token; the answer comes through onMySpinAccessTokenRefreshed.
     */
    @JavascriptInterface
    public void refreshAccessToken(final String provider) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostCallback.refreshAccessToken(provider);
            }
        });
    }

    /**
     * Asks the user to log in; the answer comes through onMySpinLoginRequestResponse.
     *
     * @param mandatoryProviders JSON array of the providers the app needs
     * @param optionalProviders JSON array of the providers the app can use
     */
    @JavascriptInterface
    public void requestLogins(String mandatoryProviders, String optionalProviders) {
        final List<String> mandatory;
        final List<String> optional;
        try {
            // Both lists are parsed on the JavaScript thread before anything is posted, and a null
            // argument gives an empty list. For example, a mandatory list ["a","b"] and a null
            // optional list reach the host as [a, b] and [].
            mandatory = toList(mandatoryProviders);
            optional = toList(optionalProviders);
        } catch (JSONException e) {
            Log.w(TAG, "requestLogins: invalid provider list: " + e.getMessage());
            // A malformed list is answered at once with the UNKNOWN code, and the host is never
            // asked.
            forwardLoginRequestResponse(LoginRequestError.UNKNOWN);
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hostCallback.requestLogins(mandatory, optional);
            }
        });
    }

    private static List<String> toList(String jsonArray) throws JSONException {
        List<String> list = new ArrayList<>();
        if (jsonArray != null) {
            JSONArray array = new JSONArray(jsonArray);
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        }
        return list;
    }

    /**
     * Shows the car keyboard for a field of the page.
     *
     * @param text current text of the field
     * @param imeAction action of the keyboard's enter key: done, go, next, search or send
     */
    @JavascriptInterface
    public void showKeyboard(final String text, final String imeAction) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Stored for onEditorAction, which reports this name back to the page rather than
                // the action id it receives.
                MySpinBridge.this.imeAction = imeAction;
                editText.setImeOptions(HtmlBridgeUtils.parseImeAction(imeAction));
                // The field is filled before it gets the focus, so this text is not echoed back.
                editText.setText(text == null ? "" : text);
                // The cursor goes to the end, so typed characters append to the existing text.
                editText.setSelection(editText.getText().length());
                // The text echo is avoided only when the field lacks focus at this point. If it
                // still has focus from an earlier showKeyboard, the setText above is forwarded to
                // the page.
                editText.requestFocus();
                InputMethodManager inputMethodManager =
                        (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (inputMethodManager != null) {
                    // If there is no InputMethodManager, the field stays focused but the keyboard
                    // is not shown.
                    inputMethodManager.showSoftInput(editText, 0);
                }
            }
        });
    }

    /**
     * Hides the car keyboard.
     */
    @JavascriptInterface
    public void hideKeyboard() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                closeKeyboard();
            }
        });
    }

    private void closeKeyboard() {
        // Does nothing when the field lacks focus, so repeated calls have no effect.
        if (editText.hasFocus()) {
            InputMethodManager inputMethodManager =
                    (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
            // Clearing the focus first stops further text changes from being forwarded, and the
            // WebView gets the focus back.
            editText.clearFocus();
            webView.requestFocus();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Only typing counts; text set by showKeyboard comes before the focus.
        if (editText.hasFocus()) {
            // The whole field content is sent on each change as one quoted JavaScript string, not
            // just the character typed.
            callJs("onMySpinImeInput", JSONObject.quote(s.toString()));
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Whatever action id arrives, the page gets the action name it asked for, or done if none
        // was set. Returning true consumes the action, so the TextView's default handling does not
        // run.
        callJs("onMySpinImeAction", JSONObject.quote(imeAction == null ? "done" : imeAction));
        closeKeyboard();
        return true;
    }
}
