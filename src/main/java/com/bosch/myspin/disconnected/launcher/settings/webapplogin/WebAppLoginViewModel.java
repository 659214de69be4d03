/*
 * Supplies the login lists for both pages and runs the login actions. A private AppListLiveData
 * holds the running apps from the launcher service, sorted by title, while it is observed.
 * AllItemsLiveData and AppItemsLiveData use it as a MediatorLiveData source and rebuild their
 * WebAppLoginItem lists whenever it changes. login marks an item PROCESSING and calls into its
 * single session with this view model as callback, and onResult reloads both item lists, which
 * recomputes every state from the sessions. Both item LiveDatas are created lazily and then
 * reused.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.app.Application;
import android.arch.lifecycle.AndroidViewModel;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.bosch.myspin.disconnected.launcher.RegionWhitelistManager;
import com.bosch.myspin.keyboardlib.AppIconProvider;
import com.bosch.myspin.keyboardlib.MetadataUtils;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.AuthCallback;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.myspinui.LauncherProvider;
import com.bosch.myspin.myspinui.UiSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WebAppLoginViewModel extends AndroidViewModel implements AuthCallback {
    /**
     * Created on the first getAllItems call; onResult reloads only the item lists that already
     * exist.
     */
    private AllItemsLiveData allItemsData;
    private AppItemsLiveData appItemsData;
    /**
     * Only active, and so only loading and listening to the launcher service, while an item
     * LiveData that uses it as a source is itself active.
     */
    private MutableLiveData<List<AppInfo>> appListData = new AppListLiveData();


    public WebAppLoginViewModel(@NonNull Application application) {
        super(application);
    }

    void login(@NonNull Context context,
               @NonNull WebAppLoginItem item) {
        List<AuthSession> apps = item.getApps();
        // Several sessions cannot be acted on at once; WebAppLoginFragment opens the per-app page
        // for such items instead.
        if (apps.size() == 1) {
            AuthSession app = apps.get(0);
            // LOGGED_IN_PARTIALLY and PROCESSING match no case, so a further tap on a row that is
            // still processing starts no second request.
            switch (item.getState()) {
                case LOGIN_REQUIRED:
                case LOGIN_RECOMMENDED:
                case LOGGED_OUT:
                    // Each handled state first becomes PROCESSING; onResult later rebuilds the
                    // items, so the state is then computed afresh from the sessions.
                    item.setState(WebAppLoginItem.LoginState.PROCESSING);
                    app.login(context, this);
                    break;
                case LOGGED_IN:
                    item.setState(WebAppLoginItem.LoginState.PROCESSING);
                    app.removeAuthCallback(this);
                    break;
                case REFRESH_NEEDED:
                    item.setState(WebAppLoginItem.LoginState.PROCESSING);
                    app.addAuthCallback(this);
                    break;
            }
        } else {
            Log.w(TAG, "Multiple login in item. Therefore no action can be performed");
        }
    }

    @Override
    public void onResult(AuthSession session,
                         AuthException exception) {
        // The reload builds new items, so any PROCESSING state set by login is dropped.
        if (allItemsData != null) {
            allItemsData.loadItems();
        }
        if (appItemsData != null) {
            appItemsData.loadItems();
        }

        if (exception != null) {
            Log.w(TAG, "Request for " + session.getUserId() + " was unsuccessful: " + exception.toString());
        }
    }

    @NonNull
    LiveData<List<WebAppLoginItem>> getAllItems() {
        // The constructor's first loadItems usually finds no app list yet and posts an empty list
        // until the source delivers one.
        if (allItemsData == null) {
            allItemsData = new AllItemsLiveData();
        }
        return  allItemsData;
    }

    @NonNull
    LiveData<List<WebAppLoginItem>> getAppItems(String appID) {
        // One instance serves every appId: a later call with another id only switches the id and
        // reloads, so every observer of it sees the new app's sessions.
        if (appItemsData == null) {
            appItemsData = new AppItemsLiveData(appID);
        } else {
            appItemsData.setAppId(appID);
        }
        return appItemsData;
    }

    class AllItemsLiveData extends MediatorLiveData<List<WebAppLoginItem>> {
        AllItemsLiveData() {
            // Runs before the source is added, so it uses whatever app list is already cached,
            // possibly none.
            loadItems();

            addSource(appListData, new Observer<List<AppInfo>>() {
                @Override
                public void onChanged(@Nullable List<AppInfo> aaaAuthApps) {
                    loadItems();
                }
            });
        }

        private void loadItems() {
            List<WebAppLoginItem> items = new ArrayList<>();
            Context context = getApplication().getApplicationContext();
            // Groups the launcher entries by their app, so two entries of one app end up in one
            // list and that app's row gets both.
            HashMap<AppInfo, List<LauncherProvider>> entriesMap = new HashMap<>();
            for(LauncherProvider provider : UiSettings.getAppEntries(context)) {
                AppInfo app = provider.getLauncherApp();
                List<LauncherProvider> entries = entriesMap.get(app);
                if(entries == null) {
                    entries = new ArrayList<>();
                    entriesMap.put(app, entries);
                }
                entries.add(provider);
            }

            List<AppInfo> apps = appListData.getValue();
            if (apps != null) {
                for (AppInfo app : apps) {
                    List<AuthSession> sessions = app.getSessions();
                    // Apps whose getSessions returns null get no row.
                    if (sessions != null) {
                        Drawable icon = AppIconProvider.getAppIcon(app, context);
                        final String nameToShow = MetadataUtils.resolveTitle(app.getMetadata(), app.getPackageName());
                        List<LauncherProvider> entries = entriesMap.get(app);
                        // An app with entries gets its state from their visibility, otherwise from
                        // its sessions.
                        WebAppLoginItem item = (entries != null)
                                ? new WebAppLoginItem(sessions, entries, app.getDescription(), icon, nameToShow)
                                : new WebAppLoginItem(sessions, app.getDescription(), icon, nameToShow);
                        items.add(item);
                    }
                }
            }
            // postValue hands the list to the main thread, so observers receive it there.
            postValue(items);
        }
    }

    class AppItemsLiveData extends MediatorLiveData<List<WebAppLoginItem>> {
        private String appId;

        AppItemsLiveData(@NonNull String appID) {
            appId = appID;

            loadItems();

            addSource(appListData, new Observer<List<AppInfo>>() {
                @Override
                public void onChanged(@Nullable List<AppInfo> aaaAuthApps) {
                    loadItems();
                }
            });
        }

        void setAppId(String appId) {
            this.appId = appId;

            loadItems();
        }

        private void loadItems() {
            List<AuthSession> sessions = null;
            if (appListData.getValue() != null) {
                for (AppInfo app : appListData.getValue()) {
                    // There is no break, so if several apps share this description, the last one's
                    // sessions are used.
                    if (app.getDescription().equals(appId)) {
                        sessions = app.getSessions();
                    }
                }
            }

            Context context = getApplication().getApplicationContext();
            HashMap<AuthSession, LauncherProvider> entriesMap = new HashMap<>();
            for (LauncherProvider provider : UiSettings.getAppEntries(context)) {
                // Entries are keyed by what getLauncherTheme returns, so a session finds its entry
                // only if it equals that key.
                if (provider.getLauncherApp().getDescription().equals(appId)) {
                    entriesMap.put(provider.getLauncherTheme(), provider);
                }
            }

            List<WebAppLoginItem> items = new ArrayList<>();
            if (sessions != null) {
                for (AuthSession session : sessions) {
                    LauncherProvider provider = entriesMap.get(session);
                    // Each session becomes its own row, titled by its user id and without an icon.
                    WebAppLoginItem item = (provider != null)
                            ? new WebAppLoginItem(session, provider, appId, null, session.getUserId())
                            : new WebAppLoginItem(session, appId, null, session.getUserId());
                    items.add(item);
                }
            } else {
                Log.w(TAG, "No WebAppLogin for this appID.");
            }
            postValue(items);
        }
    }

    /**
     * Fills itself with the launcher service's running apps on activation and again on every app
     * list event. It listens to the service only while active.
     */
    private class AppListLiveData extends MutableLiveData<List<AppInfo>>
            implements AppRepository.AppListEventListener {
        @Override
        protected void onActive() {
            super.onActive();

            // Loads before registering, so observers get a current list even if no event follows.
            loadApps();

            AppRepository service = RegionWhitelistManager.getInstance().getLauncherService();
            if (service != null) {
                service.addListener(this);
            } else {
                Log.w(TAG, "Can't retrieve AppListManager.");
            }
        }

        @Override
        protected void onInactive() {
            super.onInactive();

            AppRepository service = RegionWhitelistManager.getInstance().getLauncherService();
            if (service != null) {
                // Unregisters so the service no longer triggers reloads while nothing observes the
                // list.
                service.removeListener(this);
            } else {
                Log.w(TAG, "Can't retrieve AppListManager.");
            }
        }

        @Override
        public void onEvent(@NonNull AppRepository.AppListEventType appListEventType) {
            loadApps();
        }

        private void loadApps() {
            List<AppInfo> apps = new ArrayList<>();
            AppRepository service = RegionWhitelistManager.getInstance().getLauncherService();
            if (service != null) {
                apps.addAll(service.getRunningApps());

                // Sorts by resolved title, ignoring case, so "b" and "A" end up in the order "A",
                // "b". A null app or a null title makes the comparison return 0, treating that
                // pair as equal.
                Collections.sort(apps, new Comparator() {
                    @Override
                    public int compare(Object o, Object o1) {
                        return compareApps((AppInfo) o, (AppInfo) o1);
                    }

                    public int compareApps(AppInfo o1, AppInfo o2) {
                        int result = 0;
                        if (o1 != null && o2 != null) {
                            String firstApp = MetadataUtils.resolveTitle(o1.getMetadata(), o1.getPackageName());
                            String secondApp = MetadataUtils.resolveTitle(o2.getMetadata(), o2.getPackageName());
                            if (firstApp != null && secondApp != null) {
                                result = firstApp.compareToIgnoreCase(secondApp);
                            }
                        }
                        return result;
                    }
                });
            } else {
                Log.w(TAG, "Can't retrieve AppListManager => empty list.");
            }
            // setValue must be called on the main thread; with no service an empty list is set,
            // which empties both item lists on their next reload.
            setValue(apps);
        }
    }

    /**
     * Log tag shared by the view model and its inner classes.
     */
    private static final String TAG = "MySpin:WebAppLogin";
}
