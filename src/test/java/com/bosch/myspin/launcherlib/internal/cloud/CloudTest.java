/*
 * Starts the cloud server as a separate Java process on a free loopback port, serving a temporary
 * copy of the server's data, and points the app's cloud URLs at it through a wrapped context. Each
 * test registers the launcher, picks a region and switches a cloud feature on through a status
 * getter. It then waits on listeners, or on files the server writes, for the whitelist update with
 * its icon, the news queue, analytics events, and device login with OAuth credentials. An
 * in-memory key store provider registered under the AndroidKeyStore name holds the keys. Other
 * tests reuse startServer, settings, waitFor, bindTransmitter and registeredBefore.
 */
package com.bosch.myspin.launcherlib.internal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;

import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.FileUtil;
import com.bosch.myspin.keyboardlib.MicroServiceCredentialManager;
import com.bosch.myspin.keyboardlib.PackageName;
import com.bosch.myspin.keyboardlib.SecureStore;
import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.launcherlib.AppRepository;
import com.bosch.myspin.launcherlib.FileQueue;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.PrioritizedFile;
import com.bosch.myspin.launcherlib.UpdateResult;
import com.bosch.myspin.launcherlib.internal.AppListManager;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.launcherlib.internal.cloud.analytics.AnalyticsTransmitterService;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.credentials.dto.OAuthCredential;
import com.bosch.myspin.serverimpl.service.analytics.AnalyticsEventDataClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Cloud jobs against the replacement server (stubs/server/CloudServer.java on a free 127.0.0.1
 * port, with a copy of its data): whitelist update with icons, news, analytics, micro service
 * login and OAuth credentials, through the registered launcher and its cloud services.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class CloudTest {

    /**
     * The server address stored in the app's resources; settings() replaces it with url wherever
     * it appears.
     */
    private static final String APP_URL = "http://127.0.0.1:8080/";
    /**
     * Started once per class in startServer and destroyed in stopServer.
     */
    private static Process server;
    /**
     * Temporary copy of the server data; tests also read it to check what the server wrote, such
     * as analytics/events.log and the icons.
     */
    public static File data;
    private static String url;
    private LauncherService launcher;

    @BeforeClass
    public static void startServer() throws Exception {
        data = Files.createTempDirectory("cloud").toFile();
        // The tracked data only: what a server started on stubs/server/data wrote (named in .gitignore) stays out.
        List<String> written = Files.readAllLines(new File(".gitignore").toPath());
        // Files.walk yields a directory before its contents, so createDirectories has run before
        // any file is copied into it. The walk starts with the data root itself, whose empty
        // relative path resolves to the temp directory.
        try (Stream<Path> files = Files.walk(new File("stubs/server/data").toPath())) {
            for (Path file : files.collect(Collectors.toList())) {
                Path target = data.toPath().resolve(new File("stubs/server/data").toPath().relativize(file).toString());
                // Paths are compared with forward slashes, and directories get a trailing slash. A
                // .gitignore line naming a directory with a slash therefore matches the directory
                // and, by prefix, every file under it. Empty lines are skipped because every name
                // starts with the empty string.
                String name = file.toString().replace(File.separatorChar, '/') + (Files.isDirectory(file) ? "/" : "");
                if (written.stream().anyMatch(line -> !line.isEmpty() && name.startsWith(line))) {
                    continue;
                }
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        int port;
        // Port 0 lets the system choose a free loopback port; the socket is closed again before
        // the server process binds that port.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/";
        server = run(String.valueOf(port));
    }

    /** Starts stubs/server/CloudServer.java on the port with the copied data, "https" as extra argument for TLS. */
    public static Process run(String port, String... extra) throws Exception {
        // Runs the source file directly with the java launcher of the running JVM, passing the
        // port and the path of the data copy.
        List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "stubs/server/CloudServer.java", port, data.getPath()));
        command.addAll(Arrays.asList(extra));
        // Standard error joins the same stream, so a startup error message becomes the first line
        // and shows in the assertion message.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        // readLine blocks until the server prints, so run returns only once the server has
        // reported that it is listening; null means the process ended without output.
        String line = out.readLine();
        assertTrue("server did not start: " + line, line != null && line.startsWith("CloudServer on"));
        // The remaining output is read and dropped on a daemon thread, so a full pipe never blocks
        // the server and the thread never keeps the JVM alive.
        Thread drain = new Thread(() -> out.lines().forEach(l -> { }));
        drain.setDaemon(true);
        drain.start();
        return process;
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    @Before
    public void registerLauncher() throws Exception {
        // The app's cloud settings, read once by CloudConfiguration, point at the test server.
        CloudConfiguration.getInstance(settings());
        // A device has an ANDROID_ID (the whitelist storage key comes from it); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        // The launcher is taken from the manager after register and unregistered after each test,
        // so each test starts from a fresh registration.
        LauncherManager.getInstance().register(RuntimeEnvironment.getApplication(), new Notification());
        launcher = LauncherManager.getInstance().getLauncher();
    }

    @After
    public void unregisterLauncher() {
        LauncherManager.getInstance().unregister();
    }

    /** A whitelist update brings an app's icon from the cloud in place of the bundled one; the next update has no changes. */
    @Test
    public void whitelistUpdateAddsAppWithIconThenNoChanges() throws Exception {
        launcher.setRegion(new RegionImpl("DE"));
        // getNavigationStatus() switches the cloud whitelist on (names as in LauncherService).
        assertEquals(LauncherService.AppStatus.ENABLED, launcher.getNavigationStatus());
        AppListManager apps = ControllerAccess.getControllerImpl().getAppListManager();
        String dialer = "com.bosch.myspin.dialer";
        // Name of the icon file in the server data's icons directory.
        String icon = "1fef111fa57045987b44d1cd630b150c55cf3d787577d47f1ddc42f45a0813dc";
        // Before the update, the dialer's icon URL does not end with that name.
        assertFalse(find(apps, dialer).getIconUrl().endsWith(icon));

        // The first update reports CHANGES, and the local icon file then holds the same bytes as
        // the server's file.
        assertEquals(UpdateResult.CHANGES, update(apps));
        AppInfo app = find(apps, dialer);
        assertTrue(app.getIconUrl(), app.getIconUrl().endsWith(icon));
        assertTrue(Arrays.equals(Files.readAllBytes(new File(data, "icons/" + icon).toPath()),
                Files.readAllBytes(FileUtil.toFile(app.getIconUrl()).toPath())));

        // A second update with nothing new reports NO_CHANGES and keeps the dialer in the list.
        assertEquals(UpdateResult.NO_CHANGES, update(apps));
        assertNotNull(find(apps, dialer));
    }

    /** News arrive newest first with their content; read and delete states are kept. */
    @Test
    public void newsLoadAndReadDeleteState() throws Exception {
        launcher.setRegion(new RegionImpl("DE"));
        // getMediaStatus() switches the cloud news on.
        assertEquals(LauncherService.AppStatus.ENABLED, launcher.getMediaStatus());
        FileQueue news = launcher.getConnectionInfo();
        // load returns the first state the queue reports; true here means the news were loaded.
        assertTrue(load(news));

        List<PrioritizedFile> items = news.getFiles();
        // Newest first: the later item comes before Welcome.
        assertEquals(Arrays.asList("New phone app", "Welcome"),
                items.stream().map(PrioritizedFile::getName).collect(Collectors.toList()));
        assertTrue(new String(Files.readAllBytes(items.get(0).getTempFile().toPath()), StandardCharsets.UTF_8)
                .contains("The dial pad"));
        // Both state changes are written to the launcher preferences at once; the expected set
        // holds one string per news item.
        items.get(0).setCached(true);
        items.get(1).setLocked(true);
        assertEquals(new HashSet<>(Arrays.asList("1002;true;false;true", "1001;false;true;true")),
                LauncherPreferences.getInstance(RuntimeEnvironment.getApplication()).getNewsItemStates());
    }

    /** Service events pass the rule engine and the transmitter service into the cloud's event log. */
    @Test
    public void analyticsEventsReachServer() throws Exception {
        launcher.setRegion(new RegionImpl("DE"));
        // getBluetoothStatus() switches the cloud analytics on.
        assertEquals(LauncherService.AppStatus.ENABLED, launcher.getBluetoothStatus());
        // The transmitter is bound before the client starts; idle lets the client's bind to it
        // complete on the main looper.
        Application context = bindTransmitter();
        AnalyticsEventDataClient client = new AnalyticsEventDataClient(context);
        client.start();
        shadowOf(Looper.getMainLooper()).idle();

        // Connect, register, resume and disconnect give three START events, and the STOP events
        // follow in reverse order, six in all.
        PackageName app = new PackageName("com.example.navigation");
        client.onConnected();
        client.onAppRegistered(app, "Main");
        client.onAppResumed(app, "Main");
        client.onDisconnected();

        File log = new File(data, "analytics/events.log");
        List<String> events = waitFor(() -> {
            List<String> received = new ArrayList<>();
            try {
                for (String line : log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
                    JSONObject event = new JSONObject(line);
                    // Every event carries the region set above and the launcher's client id. A
                    // failed check or an unparsable line ends the test at once instead of being
                    // retried.
                    assertEquals("DE", event.getString("regionId"));
                    assertEquals("launcher", event.getString("clientId"));
                    received.add(event.getString("eventType") + " " + event.getString("eventAction"));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // Waits until all six events are in the log.
            return received.size() >= 6 ? received : null;
        });
        assertEquals(Arrays.asList("PROTOCOL_CONNECTION START", "APP_REGISTRATION START", "APP_VISIBILITY START",
                "APP_VISIBILITY STOP", "APP_REGISTRATION STOP", "PROTOCOL_CONNECTION STOP"), events);
    }

    /** The analytics transmitter service as Android binds it for the protocol service's events. */
    static Application bindTransmitter() {
        Application context = RuntimeEnvironment.getApplication();
        // The intent names the app's own package; setupService runs onCreate before onBind hands
        // out the binder.
        Intent bind = new Intent("com.bosch.myspin.INTENT_ACTION_BIND_ANALYTICS_EVENT_SERVICE").setPackage(context.getPackageName());
        AnalyticsTransmitterService transmitter = Robolectric.setupService(AnalyticsTransmitterService.class);
        // Maps that intent to the transmitter's binder, so a bindService with an equal intent
        // connects to this instance.
        shadowOf(context).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(context, AnalyticsTransmitterService.class), transmitter.onBind(bind));
        return context;
    }

    /**
     * A new device meets the missing native library on registration and gets no answer; a
     * device registered before logs in and fetches the OAuth credentials with the token.
     */
    @Test
    public void microServiceLoginAndOAuthCredentials() throws Exception {
        // Security keeps providers for the whole JVM, so the in-memory provider is added only when
        // none has that name.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
        Context context = settings();
        AtomicReference<Object> result = new AtomicReference<>();
        AtomicReference<Throwable> uncaught = new AtomicReference<>();
        // The previous default handler is kept and restored in finally, so the capture of the
        // login thread's error does not reach other tests.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> uncaught.set(error));
        MicroServiceCredentialManager credentials = new MicroServiceCredentialManager(context);
        try {
            credentials.getCredentials("com.bosch.myspin.webapp.demo", "demo", false, result::set, result::set);
            // The registration's native encoder is missing: the error leaves the login thread and
            // neither callback hears of it.
            assertTrue(waitFor(uncaught::get) instanceof UnsatisfiedLinkError);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        // Runs pending main-thread work so that any posted callback would have arrived before
        // result is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(result.get());
        // The server never got a registration, so it has no devices file.
        assertFalse(new File(data, "microservice/devices.txt").exists());

        // Once registeredBefore has stored credentials, the same call logs in with them and its
        // callback receives an OAuthCredential.
        registeredBefore(context);
        credentials.getCredentials("com.bosch.myspin.webapp.demo", "demo", false, result::set, result::set);
        Object credential = waitFor(() -> {
            // Idling inside each poll delivers the callbacks posted to the main looper while the
            // test waits.
            shadowOf(Looper.getMainLooper()).idle();
            return result.get();
        });
        assertTrue(String.valueOf(credential), credential instanceof OAuthCredential);
        assertEquals("demo-client", ((OAuthCredential) credential).getApiKey());
        assertEquals("com.bosch.myspin.launcherapp", ((OAuthCredential) credential).getRedirectUrl());
    }

    /** A device registered before: its id and password are in the secure store. */
    public static void registeredBefore(Context context) throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new DeviceKeyStore());
        }
        // %064x pads 7 to 64 hex digits: sixty-three zeros followed by 7.
        String userId = String.format("%064x", 7);
        // Registers the device with the server directly over HTTP; the answer holds the password
        // and its expiry.
        JSONObject registration = post(url + "api/v1/auth/device_reg",
                new JSONObject().put("userId", userId).put("configName", "registered before"));
        // The three values are stored encrypted under this preference prefix with the suffixes
        // USER_ID, PASSWORD and PASSWORD_EXPIRY, and the login in the test above then finds the
        // device as registered.
        String prefix = "com.bosch.myspin.launcherlib.internal.cloud.microservices.login.PREF_MICRO_SERVICE_LOGIN_";
        SecureStore.putEncrypted(context, prefix + "USER_ID", userId);
        SecureStore.putEncrypted(context, prefix + "PASSWORD", registration.getString("password"));
        SecureStore.putEncrypted(context, prefix + "PASSWORD_EXPIRY", registration.getString("expire"));
    }

    private static AppInfo find(AppListManager apps, String key) {
        // Returns null when the list has no app with the key.
        return apps.getAppList().stream().filter(app -> key.equals(app.getKey())).findFirst().orElse(null);
    }

    private static UpdateResult update(AppRepository apps) throws Exception {
        // Takes the first result the repository reports, through a listener added per call;
        // waitFor returns it once set.
        AtomicReference<UpdateResult> result = new AtomicReference<>();
        apps.addUpdateListener(result::set);
        return waitFor(result::get);
    }

    private static boolean load(FileQueue news) throws Exception {
        // Takes the first state the queue reports, through a listener added per call.
        AtomicReference<Boolean> result = new AtomicReference<>();
        news.addStateListener(result::set);
        return waitFor(result::get);
    }

    public static <T> T waitFor(Supplier<T> value) throws InterruptedException {
        // 300 polls 50 ms apart give about 15 s. Null means not yet, and an exception from the
        // supplier ends the wait at once.
        for (int i = 0; i < 300; i++) {
            T current = value.get();
            if (current != null) {
                return current;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no result within 15 s");
    }

    private static JSONObject post(String address, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        // Sends the JSON body as UTF-8, requires HTTP 200 and parses the whole response as one
        // JSON object.
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * The app's context with its cloud URL settings (string resource cloudUrl, arrays regionUrls and
     * chinaRegionUrls) moved from the fixed port to the test server's port.
     */
    public static Context settings() {
        Application app = RuntimeEnvironment.getApplication();
        Resources base = app.getResources();
        Resources resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
            @Override
            public String getString(int id) {
                return super.getString(id).replace(APP_URL, url);
            }

            @Override
            public String[] getStringArray(int id) {
                String[] values = super.getStringArray(id);
                for (int i = 0; i < values.length; i++) {
                    values[i] = values[i].replace(APP_URL, url);
                }
                return values;
            }
        };
        return new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return resources;
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself keeps code that switches to the application context on the
                // rewritten resources.
                return this;
            }
        };
    }

    /** The device's key store, which Robolectric lacks: secret keys in memory under their alias. */
    public static final class DeviceKeyStore extends Provider {
        /**
         * Holds keys by alias; the map is static, so every instance and every test in the JVM
         * shares it, and nothing is written to disk.
         */
        static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

        public DeviceKeyStore() {
            super("AndroidKeyStore", 1.0, "device key store");
            // Registers the key store and the AES key generator by class name; the JCA creates
            // them when KeyStore.getInstance or KeyGenerator.getInstance asks for this provider.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }

        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
            @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
                // Returns the key wrapped as a secret key entry, or null for an unknown alias.
                return KEYS.containsKey(alias) ? new KeyStore.SecretKeyEntry((SecretKey) KEYS.get(alias)) : null;
            }
            @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
            @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
            @Override public int engineSize() { return KEYS.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            /**
             * Loading and storing do nothing, because the map is the whole state.
             */
            @Override public void engineLoad(InputStream stream, char[] password) { }
            @Override public void engineStore(OutputStream stream, char[] password) { }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
                KEYS.put(alias, key);
            }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { }
            @Override public void engineSetCertificateEntry(String alias, Certificate cert) { }
        }

        public static final class Generator extends KeyGeneratorSpi {
            private String alias;

            @Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
                // The alias comes from the KeyGenParameterSpec, and engineGenerateKey stores the
                // new key under it.
                alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
            }
            @Override protected void engineInit(SecureRandom random) { }
            @Override protected void engineInit(int size, SecureRandom random) { }
            @Override protected SecretKey engineGenerateKey() {
                // 16 random bytes make a 128-bit AES key, which is stored under the alias from
                // init and returned.
                byte[] key = new byte[16];
                new SecureRandom().nextBytes(key);
                SecretKey secret = new SecretKeySpec(key, "AES");
                KEYS.put(alias, secret);
                return secret;
            }
        }
    }
}
