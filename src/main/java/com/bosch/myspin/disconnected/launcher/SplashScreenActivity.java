/*
 * Shows a splash layout, then uses AppInitializer to hand off to
 * DisconnectedMySpinServiceControlActivity and finishes itself.
 */
package com.bosch.myspin.disconnected.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.common.AppInitializer;
import com.bosch.myspin.serversdk.SdkInfo;

/**
 * Displays a splash screen and then starts {@link DisconnectedMySpinServiceControlActivity}.
 */
public class SplashScreenActivity extends Activity {

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without a connection the splash stays visible for 2000 ms before launching; when
        // connected, the next screen starts at once.
        if (!SdkInfo.getInstance().isConnected()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AppInitializer.launch(SplashScreenActivity.this, new Intent(SplashScreenActivity.this,
                            DisconnectedMySpinServiceControlActivity.class));
                    // Finishing removes the splash from the back stack, so pressing back on the
                    // next screen does not return here.
                    SplashScreenActivity.this.finish();
                }
            }, 2000);
        } else {
            AppInitializer.launch(this, new Intent(this, DisconnectedMySpinServiceControlActivity.class));
            finish();
        }
        // The layout is set after scheduling; the posted Runnable runs on this thread's looper
        // only after onCreate returns.
        setContentView(ResourceIds.LayoutRes.activitySplashScreen);
    }
}
