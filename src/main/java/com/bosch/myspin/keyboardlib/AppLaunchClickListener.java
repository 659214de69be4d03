/*
 * Turns a tap on an app icon into a launch request for one fixed app, handing the stored AppInfo
 * to the launcher obtained from LauncherManager.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.view.View;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.LauncherManager;

/**
 * Click listener of an app icon: launches the app through the launcher, which checks that the
 * app is installed and may be started on the connected car.
 */
public class AppLaunchClickListener implements View.OnClickListener {

    private final AppInfo app;

    /**
     * @param context context of the clicked view (the launch needs none of its own)
     * @param app the app to launch
     */
    public AppLaunchClickListener(Context context, AppInfo app) {
        this.app = app;
    }

    @Override
    public void onClick(View v) {
        // Each tap logs and then asks for a new launch; repeated taps are not filtered here.
        MySpinLogger.logDebug(MySpinLogger.LogCategory.UI, "AppLaunchClickListener/onClick: " + app.getDescription());
        LauncherManager.getInstance().getLauncher().launchApp(app);
    }
}
