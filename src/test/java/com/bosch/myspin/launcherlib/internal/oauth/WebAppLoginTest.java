/*
 * Runs a full OAuth login of the first running web app under Robolectric against a real HTTPS
 * provider process. The test starts the login and plays the user by opening the browser intent's
 * URL with an HttpsURLConnection. It feeds the provider's redirect back through AppAuth's receiver
 * and management activities, then checks that the token is handed out, refreshed and refused after
 * logout. The provider starts once per class, while the launcher is registered before and
 * unregistered after each test. The helpers idle the main looper so that posted callbacks and
 * activity starts have happened before anything is read.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AuthException;
import com.bosch.myspin.launcherlib.AuthSession;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LoginState;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.launcherlib.internal.cloud.CloudTest;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.HttpsURLConnection;

/**
 * Web-app login back end: the demo web app of the bundled whitelist logs in at its OAuth provider (the
 * stand-in on https://127.0.0.1:8443, as the whitelist names it) with the client credentials of
 * the micro service, through AppAuth's activities and a browser that follows the provider's
 * redirect; the stored token is handed out, refreshed and revoked at the provider on logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
// The JDK's TLS, which Conscrypt's curve parameters break, speaks to the provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebAppLoginTest {

    /**
     * Shared by every test in the class and destroyed only in stopServers.
     */
    private static Process provider;
    private Application app;

    @BeforeClass
    public static void startServers() throws Exception {
        CloudTest.startServer();
        // CloudTest.run starts the provider as its own process on port 8443 over https, and the
        // Process is kept so it can be destroyed after the class.
        provider = CloudTest.run("8443", "https");
        // The phone trusts the provider's certificate.
        System.setProperty("javax.net.ssl.trustStore", new File(CloudTest.data, "oauth/keystore.p12").getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
    }

    @AfterClass
    public static void stopServers() {
        provider.destroy();
        CloudTest.stopServer();
    }

    @Before
    public void registerLauncher() throws Exception {
        app = RuntimeEnvironment.getApplication();
        CloudConfiguration.getInstance(CloudTest.settings());
        // A fixed ANDROID_ID gives the device the same identifier on every run.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        LauncherManager.getInstance().register(app, new Notification());
        LauncherManager.getInstance().getLauncher().setRegion(new RegionImpl("DE"));
        CloudTest.registeredBefore(CloudTest.settings());
        // This needs app's package manager, so it runs after app is assigned.
        installBrowser();
    }

    @After
    public void unregisterLauncher() {
        // LauncherManager is a singleton, so unregistering lets the next test's register start
        // from scratch.
        LauncherManager.getInstance().unregister();
    }

    @Test
    public void loginRefreshAndLogout() throws Exception {
        // The demo web app is expected to be the first running app, which the key assertion
        // guards.
        AppInfo webApp = ControllerAccess.getControllerImpl().getAppListManager().getRunningApps().get(0);
        assertEquals("com.bosch.myspin.webapp.demo", webApp.getKey());
        AuthSession session = webApp.getSessions().get(0);
        assertEquals(LoginState.LOGGEDOUT, session.getLoginState());

        AtomicReference<Object> result = new AtomicReference<>();
        Activity settings = Robolectric.buildActivity(Activity.class).setup().get();
        // Either the error or the session lands in one reference, so a single wait sees both
        // outcomes, and a failure shows the error in the assertEquals message.
        session.login(settings, (authSession, error) -> result.set(error != null ? error : authSession));
        // AppAuth's management activity opens the browser on the provider's authorization page.
        ActivityController<AuthorizationManagementActivity> management = Robolectric.buildActivity(
                AuthorizationManagementActivity.class, CloudTest.waitFor(WebAppLoginTest::nextStarted)).setup();
        // getNextStartedActivity consumes intents, so this is the start issued by the management
        // activity's setup, not the one that built it.
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("com.example.browser", browser.getPackage());

        // The user agrees; the provider redirects to the app's scheme, which AppAuth's receiver takes.
        HttpsURLConnection page = (HttpsURLConnection) new URL(browser.getDataString()).openConnection();
        // The provider answers with a 302 to a custom-scheme URI that HttpURLConnection cannot
        // open, so redirects are not followed and Location is read instead.
        page.setInstanceFollowRedirects(false);
        assertEquals(302, page.getResponseCode());
        Uri redirect = Uri.parse(page.getHeaderField("Location"));
        assertEquals("com.bosch.myspin.launcherapp", redirect.getScheme());
        // The receiver only needs create() to forward the redirect, and pause, newIntent and
        // resume then deliver the forwarded intent to the management activity as it returns to the
        // foreground.
        Robolectric.buildActivity(RedirectUriReceiverActivity.class, new Intent(Intent.ACTION_VIEW, redirect)).create();
        management.pause().newIntent(nextStarted()).resume();
        // The management activity's next start targets the response handler, whose creation
        // completes the login.
        Robolectric.buildActivity(AuthorizationResponseHandlerActivity.class, nextStarted()).create();

        // Idling inside the wait lets the login callback, posted to the main looper, run.
        assertEquals(session, CloudTest.waitFor(() -> idle(result)));
        assertEquals(LoginState.LOGGEDIN, session.getLoginState());

        // The first two calls must match, proving the stored token is handed out without
        // contacting the provider.
        String first = token(session, false);
        assertEquals(first, token(session, false));
        // A refresh must yield a new token, and the next plain request must return that new one,
        // so the refresh result is stored.
        String refreshed = token(session, true);
        assertNotEquals(first, refreshed);
        assertEquals(refreshed, token(session, false));

        // Cleared so the session left over from login cannot satisfy the next wait.
        result.set(null);
        // removeAuthCallback ends the login here, as the LOGGEDOUT check after it shows.
        session.removeAuthCallback((authSession, error) -> result.set(error != null ? error : authSession));
        assertEquals(session, CloudTest.waitFor(() -> idle(result)));
        assertEquals(LoginState.LOGGEDOUT, session.getLoginState());
        AtomicReference<AuthException> error = new AtomicReference<>();
        // After logout the callback carries an AuthException with NOT_LOGGED_IN instead of a
        // token.
        session.requestAccessToken((operation, token, expiresAt, failure) -> error.set(failure));
        assertEquals(AuthException.AuthError.NOT_LOGGED_IN, CloudTest.waitFor(() -> idle(error)).getErrorCode());
    }

    /** The stored access token, refreshed at the provider first if asked. */
    private static String token(AuthSession session, boolean refresh) throws Exception {
        AtomicReference<Object> result = new AtomicReference<>();
        if (refresh) {
            session.refreshAccessToken((operation, token, expiresAt, error) -> result.set(error != null ? error : token));
        } else {
            session.requestAccessToken((operation, token, expiresAt, error) -> result.set(error != null ? error : token));
        }
        Object token = CloudTest.waitFor(() -> idle(result));
        // The message is String.valueOf(token), so an AuthException that came back shows its text,
        // and any non-String result maps to null and fails.
        assertNotNull(String.valueOf(token), token instanceof String ? token : null);
        return (String) token;
    }

    /** A browser app that opens http and https links. */
    private void installBrowser() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.browser";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        // Gives the package one signature so code that reads package signatures finds a non-empty
        // array.
        info.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(app.getPackageManager()).installPackage(info);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = info.packageName;
        browser.activityInfo.name = "com.example.browser.Browser";
        browser.activityInfo.applicationInfo = info.applicationInfo;
        // VIEW with BROWSABLE and both http and https schemes is what marks an activity as a full
        // browser for AppAuth's browser selection.
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("http");
        browser.filter.addDataScheme("https");
        // Registered for a plain http VIEW intent, which is how browser apps are looked up on the
        // package manager.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
    }

    private static <T> T idle(AtomicReference<T> value) {
        // The looper is idled before reading, because callbacks from the login and token calls are
        // posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        return value.get();
    }

    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing new was started, and each call consumes one intent.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }
}
