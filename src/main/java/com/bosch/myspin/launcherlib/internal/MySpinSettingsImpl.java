/*
 * Reads and writes the launcher's stored choices in LauncherPreferences: the preferred keyboards,
 * the favourite navigation app, the auto-start app and the OEM data app. Apps are checked against
 * the controller's AppRepository and stored by their description string. The three app setters
 * first read the old value through the matching getter, then validate, store, and call
 * notifySettingsChanged only when the choice changes. The getters map the stored string back to an
 * AppInfo, and when it no longer matches they rewrite or clear the preference and notify, so a
 * plain read can change stored state. Keyboard, favourite and OEM changes are refused while
 * SdkInfo reports a connection, and auto-start calls need auto-start to be allowed.
 */
package com.bosch.myspin.launcherlib.internal;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.AnalyticsException;
import com.bosch.myspin.keyboardlib.CloudException;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.NewsException;
import com.bosch.myspin.keyboardlib.ServiceAccessException;
import com.bosch.myspin.keyboardlib.ServiceConfigException;
import com.bosch.myspin.keyboardlib.ServiceLocator;
import com.bosch.myspin.keyboardlib.WrappedKeyboardException;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.AppSelection;
import com.bosch.myspin.launcherlib.AppType;
import com.bosch.myspin.launcherlib.KeyboardInfo;
import com.bosch.myspin.serversdk.SdkInfo;

import java.util.List;
import java.util.Set;

class MySpinSettingsImpl implements AppSelection {

    /**
     * Used only to reach LauncherPreferences and KeyboardRegistry, and for the package name in
     * reset and isLocked.
     */
    private Context context;

    MySpinSettingsImpl(Context context) {
        this.context = context;
    }

    @Override
    public List<KeyboardInfo> getSelectedApps() {
        return KeyboardRegistry.getAllowedKeyboards(context);
    }

    @Override
    public void selectApps(Set<KeyboardInfo> appsToUse) throws NewsException {
        // No keyboard change is allowed while connected, so the preference cannot change under a
        // live session.
        if (SdkInfo.getInstance().isConnected()) {
            throw new NewsException("You must not set the preferred keyboards during an established connection!");
        }
        // The registry reports whether the stored set changed in a way the connected system must
        // learn about, and only then is a notification sent.
        boolean updateConnectedSystemRequired = KeyboardRegistry.setPreferredKeyboards(context, appsToUse);
        if (updateConnectedSystemRequired) {
            ControllerAccess.getControllerImpl().notifySettingsChanged();
        }
    }

    @Override
    public List<KeyboardInfo> getUnselectedApps() {
        return KeyboardRegistry.getUnselectedKeyboards(context);
    }

    @Override
    public void selectApp(AppInfo newFav) throws WrappedKeyboardException, AnalyticsException, ServiceAccessException, NewsException {
        if (SdkInfo.getInstance().isConnected()) {
            throw new NewsException("You must not set the favorite navigation during an established connection!");
        }
        // Read before validation, and this read may itself store a fallback and notify, as
        // getCurrentSelection does.
        AppInfo oldFav  = getCurrentSelection();
        // A null argument clears the favourite, but it notifies only when there was one to clear.
        if (newFav == null) {
            if (oldFav != null) {
                LauncherPreferences.getInstance(context).setFavoriteNavigationPackage(null);
                ControllerAccess.getControllerImpl().notifySettingsChanged();
            }
            return;
        }
        // Only this library's own AppInfoImpl objects are accepted, so an outside implementation
        // cannot be stored.
        if (!(newFav instanceof AppInfoImpl)) {
            throw new IllegalArgumentException("Not a valid App");
        }

        AppRepository r = ControllerAccess.getControllerImpl().getAppList();
        boolean newFavIsCurrentApp = newFav.equals(r.getCurrentApp());
        if (!newFav.isInstalled()) {
            throw new ServiceAccessException("The given App is not installed: " + newFav);
        }
        // The current app is accepted even when it is not in the available list, which mirrors the
        // override in getCurrentSelection.
        if (!newFavIsCurrentApp && !r.getAvailableApps().contains(newFav)) {
            throw new AnalyticsException("The given App is not a navigation capable app: " + newFav);
        }
        // The preference is written even when the app is unchanged, but listeners hear about it
        // only on a real change.
        LauncherPreferences.getInstance(context).setFavoriteNavigationPackage(newFav.getDescription());
        if (!newFav.equals(oldFav)) {
            ControllerAccess.getControllerImpl().notifySettingsChanged();
        }
    }

    @Override
    public AppInfo getCurrentSelection() {
        try {
            AppRepository r = ControllerAccess.getControllerImpl().getAppList();
            // Once read, this list is both the search space and the fallback source.
            List<AppInfo> availableApps = r.getAvailableApps();


            String favApp = LauncherPreferences.getInstance(context).getFavoriteNavigationPackage();
            AppInfo favApp2 = r.getCurrentApp();
            AppInfo result = null;
            if (favApp == null || favApp.isEmpty()) {
                // nop
            } else {
                // There is no break, so when several available apps share the stored description,
                // the last match wins.
                for (AppInfo app : availableApps) {
                    if (app.getDescription().equals(favApp)) {
                        result = app;
                    }
                }
                // An installed current app whose description equals the stored value takes
                // priority over any list match.
                if (favApp.equals(favApp2.getDescription()) && favApp2.isInstalled()) {
                    result = favApp2;
                }
            }
            // For example, with stored "A", available apps [B, C] and an uninstalled current app,
            // the result becomes B, B is stored and listeners are notified.
            if (result == null) {
                // fall back to the current app if installed, else to the first available app
                if (!favApp2.isInstalled()) {
                    if (!availableApps.isEmpty()) {
                        favApp2 = availableApps.get(0);
                        result = favApp2;
                    }
                } else {
                    result = favApp2;
                }
                // With nothing to fall back to, a non-null stored value (even an empty one) is
                // cleared and the clearing is announced.
                if (result == null && favApp != null) {
                    LauncherPreferences.getInstance(context).setFavoriteNavigationPackage(null);
                    ControllerAccess.getControllerImpl().notifySettingsChanged();
                } else if (result != null) {
                    LauncherPreferences.getInstance(context).setFavoriteNavigationPackage(result.getDescription());
                    ControllerAccess.getControllerImpl().notifySettingsChanged();
                }

            }
            return result;
        } catch (WrappedKeyboardException e) {
            // When the app list cannot be read, the result is null and the preference is left
            // untouched.
            Log.w("MS-LL:MySpinSettings", "getFavoriteNavigationApp: can't get app list!", e);
            return null;
        }
    }

    @Override
    public void deselectApp(AppInfo deselectedApp) throws WrappedKeyboardException, ServiceAccessException, ServiceConfigException {
        // Checked before anything else, so a null argument also throws when auto-start is
        // disabled.
        if (!ServiceLocator.getInstance().isAppAutoStartAllowed()) {
            throw new ServiceConfigException("App auto start not allowed.");
        }
        // findApp may clear a stale stored value and notify before this method changes anything.
        AppInfo oldAutoStartApp  = findApp();
        if (deselectedApp == null) {
            if (oldAutoStartApp != null) {
                LauncherPreferences.getInstance(context).setAutoStartAppPackageName(null);
                ControllerAccess.getControllerImpl().notifySettingsChanged();
            }
            return;
        }
        AppRepository r = ControllerAccess.getControllerImpl().getAppList();

        if (!(deselectedApp instanceof AppInfoImpl)) {
            throw new IllegalArgumentException("Not a valid App");
        }
        // The app must be installed and also appear in the full app list, not only in the
        // navigation-capable one.
        if (!deselectedApp.isInstalled() || !r.getAllApps().contains(deselectedApp)) {
            throw new ServiceAccessException("The given App is not installed: " + deselectedApp);
        }
        // The auto-start package is written only on a real change, unlike the favourite-navigation
        // setter.
        if (!deselectedApp.equals(oldAutoStartApp)) {
            LauncherPreferences.getInstance(context).setAutoStartAppPackageName(deselectedApp.getDescription());
            ControllerAccess.getControllerImpl().notifySettingsChanged();
        }
    }

    @Override
    public AppInfo findApp() throws ServiceConfigException {
        // The getter throws instead of returning null, so callers can tell "disabled" apart from
        // "no app set".
        if (!ServiceLocator.getInstance().isAppAutoStartAllowed()) {
            throw new ServiceConfigException("The app auto start functionality is deactivated!");
        } else {
            try {
                List<AppInfo> myApps = ControllerAccess.getControllerImpl().getAppList().getAllApps();
                String favAppLocal = LauncherPreferences.getInstance(context).getAutoStartAppPackageName();
                AppInfo result = null;
                if (favAppLocal == null || favAppLocal.isEmpty()) {
                    // nop
                } else {
                    // The search covers all apps, and the last match wins.
                    for (AppInfo app : myApps) {
                        if (app.getDescription().equals(favAppLocal)) {
                            result = app;
                        }
                    }
                    // When the stored package matches no known app it is cleared and listeners are
                    // notified.
                    if (result == null) {
                        LauncherPreferences.getInstance(context).setAutoStartAppPackageName(null);
                        ControllerAccess.getControllerImpl().notifySettingsChanged();
                    }
                }
                return result;
            } catch (WrappedKeyboardException e) {
                Log.w("MS-LL:MySpinSettings", "getAutoStartApp: can't get app list!", e);
                return null;
            }
        }
    }

    @Override
    public void setOemApp(AppInfo app) throws WrappedKeyboardException, ServiceAccessException, NewsException, CloudException {
        if (SdkInfo.getInstance().isConnected()) {
            throw new NewsException("You must not set oem data during an established connection!");
        }

        // Read first, so that a stale OEM preference is cleaned up before the new value is
        // compared.
        AppInfo oldOemData = getOemApp();
        if (app == null) {
            if (oldOemData != null) {
                LauncherPreferences.getInstance(context).setOemDataAppPackage(null);
                ControllerAccess.getControllerImpl().notifySettingsChanged();
            }
            return;
        }
        if (!(app instanceof AppInfoImpl)) {
            throw new IllegalArgumentException("Not a valid App");
        }

        // Only apps whose install state is NATIVE qualify, and this check comes before the
        // repository is fetched.
        if (app.getInstallState() != AppType.NATIVE) {
            throw new CloudException("Not a valid App type. App can not be virtual or web app.");
        }
        AppRepository r = ControllerAccess.getControllerImpl().getAppList();

        // The app must be installed and also present in the full app list.
        if (!app.isInstalled() || !r.getAllApps().contains(app)) {
            throw new ServiceAccessException("The given App is not installed: " + app);
        }

        if (!app.equals(oldOemData)) {
            LauncherPreferences.getInstance(context).setOemDataAppPackage(app.getDescription());
            ControllerAccess.getControllerImpl().notifySettingsChanged();
        }
    }

    @Override
    public AppInfo getOemApp() {
        try {
            List<AppInfo> myApps = ControllerAccess.getControllerImpl().getAppList().getAllApps();
            String oemApp = LauncherPreferences.getInstance(context).getOemDataAppPackage();
            AppInfo result = null;
            if (oemApp == null || oemApp.isEmpty()) {
                // nop
            } else {

                // Unlike the other lookups, this one stops at the first matching description.
                for (AppInfo app : myApps) {
                    if (app.getDescription().equals(oemApp)) {
                        result = app;
                        break;
                    }
                }
                // A stored OEM package that matches no app is cleared and announced.
                if (result == null) {
                    LauncherPreferences.getInstance(context).setOemDataAppPackage(null);
                    ControllerAccess.getControllerImpl().notifySettingsChanged();
                }
            }
            return result;
        } catch (WrappedKeyboardException e) {
            Log.w("MS-LL:MySpinSettings", "getOemDataApp: can't get app list!", e);
            return null;
        }
    }


    @Override
    public void reset() {
        // When no OEM app resolves, reset changes nothing, even though the host package is not
        // stored.
        AppInfo defaultApp  = getOemApp();
        final String packageName = context.getPackageName();
        // The host package name replaces the stored OEM app, which makes isLocked return true
        // afterwards, and no notification is sent when it is already stored.
        if (defaultApp != null && !packageName.equals(defaultApp.getDescription())) {
            LauncherPreferences.getInstance(context).setOemDataAppPackage(packageName);
            ControllerAccess.getControllerImpl().notifySettingsChanged();
        }
    }


    @Override
    public boolean isLocked() {
        // The raw stored string is read without resolving it against the app list, so a null value
        // gives false.
        String pn = LauncherPreferences.getInstance(context).getOemDataAppPackage();

        final String packageName = context.getPackageName();
        return packageName.equals(pn);

    }
}
