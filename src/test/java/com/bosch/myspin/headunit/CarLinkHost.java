/*
 * Plays Android's and the device's part in a car link so the app can start the link itself.
 * setUpDevice prepares the device settings, a free UDP port and the protocol service's binders.
 * start attaches the launcher to a bare activity, and connect or attach brings in a head unit over
 * UDP and TCP or over a USB accessory whose descriptor is a loopback socket. Because Robolectric
 * only records service starts, runStartedServices hands each recorded start to the matching
 * service, and awaitConnected polls it until all three ends report a connection. bindClient
 * records what a client app is told, and unlink tears everything down.
 */
package com.bosch.myspin.headunit;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.Settings;
import android.view.MotionEvent;

import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.launcherlib.internal.cloud.CloudTest;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serversdk.SdkInfo;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a car link under Robolectric, shared by the car link tests and CarLinkDriver.
 * The app starts the link itself: the launcher library (attachWithListener and onStart, as the main
 * activity calls them) configures the detection, starts and binds the protocol service and
 * configures it with its own app list. The host does what Android and the device do: the device's
 * ANDROID_ID, key store and overlay permission, the user's region, runs the services the app starts
 * (Robolectric only records the start intents) and answers its binds, and attaches a USB accessory.
 * The head unit's part is {@link HeadUnit}.
 */
public final class CarLinkHost {

    /**
     * The same Application Robolectric runs the app in, so started intents and binds recorded here
     * are the app's own.
     */
    public final Application app = RuntimeEnvironment.getApplication();
    /** What the client app bound by {@link #bindClient()} was told, in order. */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by setUpDevice; null until then.
     */
    public LauncherService launcher;
    MySpinService service;
    public HeadUnit headUnit;
    /** True when the head unit that comes is a two-wheeler's. */
    public boolean twoWheeler;
    /**
     * Created once per setUpDevice; runStartedServices passes every start of the protocol service
     * through it.
     */
    private ServiceController<MySpinService> controller;
    /**
     * The free port found in setUpDevice; it is saved as the launcher's listener port and is where
     * announce sends the head unit's announcement.
     */
    int udpPort;
    /**
     * Null until the first detector start, and replaced when the detector stopped itself.
     */
    private ServiceController<ConnectionDetectorService> detector;
    /** The activity that started the launcher; {@link #unlink()} closes the launcher with it. */
    ActivityController<? extends Activity> activity;
    /**
     * Shared by both services, so every start command gets a new, rising start id.
     */
    private int startId;

    /**
     * The device and the user's setup: ANDROID_ID, key store, overlay permission, region, a free UDP
     * port in the launcher's listener port setting; the protocol service as Android binds it.
     */
    void setUpDevice() throws Exception {
        // A new app process: the client SDK's singleton of an earlier test holds that test's context.
        ReflectionHelpers.setStaticField(SdkInfo.class, "instance", null);
        // A device has an ANDROID_ID, while Robolectric has none until one is put.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        // The provider is added only when none named AndroidKeyStore is registered, so later tests
        // in the same JVM do not add it twice.
        if (Security.getProvider("AndroidKeyStore") == null) {
            Security.addProvider(new CloudTest.DeviceKeyStore());
        }
        ShadowSettings.setCanDrawOverlays(true);
        // Makes the package manager report the app's package for its own uid, for code that checks
        // its caller's package.
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        // A socket opened without a port gets a free one; closing it leaves the number for the
        // launcher's listener to bind.
        try (DatagramSocket free = new DatagramSocket()) {
            udpPort = free.getLocalPort();
        }
        // Must be saved before start() runs the launcher, which configures the detection with this
        // port.
        LauncherPreferences.getInstance(app).setUdpListenerPort(udpPort);
        launcher = LauncherManager.getInstance().getLauncher();
        launcher.setRegion(new RegionImpl("DE"));
        // Only created here; its start commands come later through runStartedServices, as Android
        // would deliver them.
        controller = Robolectric.buildService(MySpinService.class).create();
        service = controller.get();
        // Both bind actions are answered with this service's binder, so the app's bindService
        // calls for either action reach the same service object.
        for (Intent bind : new Intent[]{
                new Intent(app, MySpinService.class).setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE"),
                new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE").setPackage(app.getPackageName())}) {
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                    new ComponentName(app, MySpinService.class), service.onBind(bind));
        }
    }

    /**
     * The app's start of the link as LauncherTest starts the launcher (an activity attaches and
     * starts it), then {@link #connect(String)}.
     */
    public HeadUnit link(String version) throws Exception {
        // start must come first, since it creates launcher and the recorded detector start that
        // connect relies on.
        start();
        return connect(version);
    }

    /** The app's start of the link as LauncherTest starts the launcher. */
    void start() throws Exception {
        setUpDevice();
        // A plain activity that is only created is enough to host attachWithListener and onStart.
        activity = Robolectric.buildActivity(Activity.class).create();
        launcher.attachWithListener(activity.get(), null);
        launcher.onStart(activity.get());
    }

    /**
     * A head unit of the version comes: the detector the app started hears its announcement, the
     * detector's broadcast makes the launcher start the protocol service, the handshake runs. Returns
     * once the service, the head unit and the launcher are connected.
     */
    public HeadUnit connect(String version) throws Exception {
        announce(version);
        return awaitConnected();
    }

    /** Runs the services the app started until the service, the head unit and the launcher are connected. */
    HeadUnit awaitConnected() throws Exception {
        // Each poll delivers newly recorded service starts first, because the launcher's start of
        // the protocol service only reaches it through runStartedServices; headUnit must already
        // be set by announce or attach.
        waitFor(() -> {
            runStartedServices();
            return MySpinService.getConnectionState() == 3 && headUnit.isConnected()
                    && launcher.getBlockScreen() == MySpinConnectionState.CONNECTED;
        });
        return headUnit;
    }

    /**
     * A head unit of the version announces itself and the detector the app started opens the link;
     * the protocol service's start waits for {@link #awaitConnected()}.
     */
    void announce(String version) throws Exception {
        // Delivers the detector start that onStart recorded, so the detector is listening before
        // the head unit announces itself.
        runStartedServices();
        headUnit = new HeadUnit(version, twoWheeler);
        // The announcement goes to the port the launcher was given in setUpDevice.
        headUnit.announce(udpPort);
        headUnit.accept(5000);
    }

    /**
     * A head unit of the version comes on USB: it is attached as accessory, and the accessory's file
     * descriptor is a loopback socket to the stand-in (whose port the host reads from its
     * announcement). Returns once the stand-in has accepted the socket.
     */
    HeadUnit attach(String version) throws Exception {
        headUnit = new HeadUnit(version);
        Socket usb;
        // A loopback UDP socket on a free port takes the announcement, whose JSON carries the TCP
        // port to connect to; the 1024-byte buffer limits how long it can be.
        try (DatagramSocket announcement = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            headUnit.announce(announcement.getLocalPort());
            DatagramPacket packet = new DatagramPacket(new byte[1024], 1024);
            announcement.receive(packet);
            usb = new Socket(InetAddress.getLoopbackAddress(), new JSONObject(
                    new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8)).getInt("port"));
        }
        // Called after the socket connects, so the head unit finds the connection already waiting.
        headUnit.accept(5000);
        // Wraps the socket's raw descriptor for the app; its close closes the socket instead, so
        // the app closing the accessory ends the TCP link.
        AccessoryUsbManager.descriptor = new ParcelFileDescriptor(descriptorOf(usb)) {
            @Override
            public void close() throws IOException {
                usb.close();
            }
        };
        // The attached accessory is what the app's USB detection finds; opening it goes to
        // AccessoryUsbManager, which hands out the descriptor set above.
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .setAttachedUsbAccessory(new UsbAccessory("Bosch", "Stand-in", null, "1", null, "0001"));
        return headUnit;
    }

    /** The file descriptor of the socket, found by its local port's inode (Linux). */
    private static FileDescriptor descriptorOf(Socket socket) throws IOException {
        // /proc/net/tcp shows ports as four uppercase hex digits after a colon: port 40000 becomes
        // ":9C40".
        String localPort = String.format(":%04X", socket.getLocalPort());
        String inode = null;
        for (String table : new String[]{"/proc/net/tcp", "/proc/net/tcp6"}) {
            for (String line : Files.readAllLines(Paths.get(table))) {
                // Column 1 is the local address and column 9 the inode; the header line never ends
                // with such a port, so it never matches.
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(localPort)) {
                    inode = fields[9];
                }
            }
        }
        // Each entry in /proc/self/fd links to "socket:[inode]" for a socket, so the matching
        // entry's name is the descriptor number.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path descriptor : descriptors) {
                if (("socket:[" + inode + "]").equals(Files.readSymbolicLink(descriptor).toString())) {
                    FileDescriptor result = new FileDescriptor();
                    // FileDescriptor has no public way to take a number, so its private fd field
                    // is set by reflection.
                    ReflectionHelpers.setField(result, "fd", Integer.parseInt(descriptor.getFileName().toString()));
                    return result;
                }
            }
        }
        // Also reached when no table line matched, since then no link equals "socket:[null]".
        throw new IOException("No descriptor of socket " + socket);
    }

    /** The device's USB: the attached accessory opens to the descriptor the host gives it. */
    @Implements(UsbManager.class)
    public static class AccessoryUsbManager extends ShadowUsbManager {
        /**
         * Static so attach can set it before any shadow instance exists; it stays set for later
         * tests until replaced.
         */
        static ParcelFileDescriptor descriptor;

        @Implementation
        @Override
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            // Returns the last descriptor attach gave, whatever accessory is asked for, and null
            // before any attach.
            return descriptor;
        }
    }

    /**
     * Android's part for the services the app started: each start intent reaches its service; a
     * detector that stopped itself was destroyed, the next start creates a new one.
     */
    void runStartedServices() {
        Intent next;
        // Drains every start recorded since the last call; intents without a component or for
        // other classes are dropped.
        while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
            String name = next.getComponent() == null ? null : next.getComponent().getClassName();
            if (MySpinService.class.getName().equals(name)) {
                controller.withIntent(next).startCommand(0, ++startId);
            } else if (ConnectionDetectorService.class.getName().equals(name)) {
                // A detector that stopped itself is destroyed and a new one created, as Android
                // would, before the start is delivered.
                if (detector == null || Shadows.shadowOf(detector.get()).isStoppedBySelf()) {
                    if (detector != null) {
                        detector.destroy();
                    }
                    detector = Robolectric.buildService(ConnectionDetectorService.class).create();
                }
                detector.withIntent(next).startCommand(0, ++startId);
            }
        }
    }

    /**
     * Ends the link from the car's side, waits for the idle service, and closes the launcher as the
     * activity's onDestroy does.
     */
    public void unlink() throws Exception {
        // Without a head unit there is no link to close, and the wait is skipped.
        if (headUnit != null) {
            headUnit.close();
            // Fails after 10 s if the service never returns to state 0.
            waitFor(() -> MySpinService.getConnectionState() == 0);
        }
        if (activity != null) {
            // After onDestroy the launcher is attached to the same activity again.
            launcher.onDestroy(activity.get());
            launcher.attach(activity.get());
        }
        if (detector != null) {
            detector.destroy();
        }
        // The app's process ends with the link: its client SDK lets go of the service.
        SdkInfo.getInstance().setEnabled(false);
        SdkInfo.getInstance().setEnabled(true);
    }

    /**
     * Binds a client app that shows itself on the car screen, recording what it is told in
     * {@link #events}.
     */
    MySpinServiceInterface bindClient() throws Exception {
        // Each callback appends one string; bindClient waits on "connected", and CarLinkDriver
        // answers "frameRequest".
        AppClient client = new AppClient.Stub() {
            @Override public void onConnectionStateChanged(boolean connected) { events.add(connected ? "connected" : "disconnected"); }
            @Override public void onClientData(Bundle data) { events.add("clientData"); }
            @Override public void onPhoneCallStateChanged(int state) { events.add("call " + state); }
            @Override public void onFrameRequest() { events.add("frameRequest"); }
            @Override public void onMotionEvent(MotionEvent event) {
                // Records the masked action and the coordinates, so each touch's phase and
                // position show in the printed events.
                events.add("motion " + event.getActionMasked() + " " + event.getX() + "," + event.getY());
            }
            @Override public void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) { events.add("touch"); }
            @Override public void sendOemData(int key, byte[] data) { events.add("oem"); }
        };
        // The binder comes straight from onBind and is wrapped as the service interface, so calls
        // run in the same process.
        MySpinServiceInterface api = MySpinServiceInterface.Stub.asInterface(
                service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE")));
        api.appSelected(client, 1, app.getPackageName(), "com.example.Main", 20300, new Bundle());
        // The client counts as bound only once it is told it is connected; otherwise waitFor fails
        // after 10 s.
        waitFor(() -> events.contains("connected"));
        return api;
    }

    /** A knob step of the head unit (ok, back, cw, ccw...): pressed, then released, each let run on the phone. */
    public void knob(String key) throws Exception {
        // Each action is followed by ten rounds of sleeping 20 ms and idling, about 200 ms, so the
        // phone handles the press before the release comes.
        for (String action : new String[]{"press", "release"}) {
            headUnit.step("knob " + key + " " + action);
            for (int i = 0; i < 10; i++) {
                Thread.sleep(20);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** Runs the main looper while waiting up to 10 s for the condition; fails if it is not met. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 10,000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // The condition is checked before each idle, so a condition already true returns at once
        // without running the looper; one that becomes true after three polls returns after about
        // 60 ms.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // met holds the last check, so a condition still false at the deadline fails with an
        // AssertionError.
        assertTrue(met);
    }
}
