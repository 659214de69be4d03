package com.bosch.myspin.launcherlib.internal.oauth;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;

/**
 * Activity to handle an authorization response. Forwards the response to the app list and then immediately finishes.
 */
public class AuthorizationResponseHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If forwarding throws WrappedKeyboardException, the response is dropped with only a
        // warning.
        try {
            ControllerAccess.getControllerImpl().getAppListManager().handleAuthIntent(getIntent());
        } catch (WrappedKeyboardException e) {
            Log.w("MS-LL:AuthRespHandler", "Intent can't be forwarded to app list manager, as no region is set.");
        }
        // Runs on both paths, so this activity never stays open.
        finish();
    }
}
