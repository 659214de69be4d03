package com.bosch.myspin.headunit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.view.MotionEvent;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.FrameUpdatePacket;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.NavigationInterface;
import com.bosch.myspin.keyboardlib.NavigationPacket;
import com.bosch.myspin.keyboardlib.ServiceCallback;
import com.bosch.myspin.keyboardlib.ServiceHelper;
import com.bosch.myspin.keyboardlib.VehicleDataFilterPacket;
import com.bosch.myspin.keyboardlib.WifiAccessoryParser;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serverimpl.whitelist.PackageDescriptor;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataListenerRegistration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The link to the car through the stand-in head unit over loopback, started the way the app starts
 * it: the launcher's ServiceHelper runs the detector, the head unit's UDP broadcast is detected, the
 * detector's ON_DEVICE_DETECTED starts the protocol service, the head unit's handshake connects, and
 * what the user does in the car reaches the app and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarLinkTest {

    private Application app;
    private HeadUnit headUnit;
    private ServiceController<MySpinService> controller;
    private MySpinService service;
    private volatile MySpinInitInterface init;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @After
    public void unlink() throws Exception {
        ServiceHelper.getInstance().onDestroy(app);
        if (headUnit != null) {
            headUnit.close();
            waitFor(() -> MySpinService.getConnectionState() == 0);
        }
    }

    @Test
    public void detectionAndHandshakeConnectEveryProtocolVersion() throws Exception {
        for (String version : new String[]{"1.0.x", "1.1.x", "1.2.x", "2.0.x"}) {
            link(version);
            assertEquals(3, MySpinService.getConnectionState());
            assertTrue(Shadows.shadowOf(app).getBroadcastIntents().stream()
                    .anyMatch(i -> "com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED".equals(i.getAction())));
            headUnit.close();
            waitFor(() -> MySpinService.getConnectionState() == 0);
            ServiceHelper.getInstance().onDestroy(app);
        }
        headUnit = null;
    }

    @Test
    public void homeKeyOpensTheCarHomeScreen() throws Exception {
        link("2.0.x");
        Shadows.shadowOf(app).clearNextStartedActivities();
        headUnit.step("home");
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent home = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.bosch.myspin.INTENT_LAUNCHER_HOME", home.getAction());
        ResolveInfo target = app.getPackageManager().resolveActivity(home, 0);
        assertEquals("com.bosch.myspin.homescreen.ConnectedActivity", target.activityInfo.name);
    }

    @Test
    public void touchReachesTheForegroundApp() throws Exception {
        link("2.0.x");
        bindClient();
        headUnit.step("touch 10 20");
        // A press and a release, in the phone's screen coordinates.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("motion 0 "))
                && events.stream().anyMatch(e -> e.startsWith("motion 1 ")));
    }

    @Test
    public void framesArriveCompressedAsNegotiated() throws Exception {
        link("1.0.x");
        MySpinServiceInterface api = bindClient();
        headUnit.step("visible on");
        waitFor(() -> events.contains("frameRequest"));
        api.onFrameAvailable(16, 0, 0);
        FrameUpdatePacket[] frame = new FrameUpdatePacket[1];
        waitFor(() -> (frame[0] = headUnit.take(FrameUpdatePacket.class)) != null);
        assertEquals(800, frame[0].body.rectangles[0].bounds.width.getValue());
        assertEquals(16, HeadUnit.inflate(frame[0].body.rectangles[0].data).length);
    }

    @Test
    public void vehicleDataReachesARegisteredClient() throws Exception {
        link("2.0.x");
        bindClient();
        List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        IBinder binder = service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_VEHICLEDATA_REGISTRATION"));
        ((VehicleDataListenerRegistration) binder.queryLocalInterface(
                "com.bosch.myspin.serversdk.vehicledata.IVehicleDataListenerRegistration"))
                .registerListener(new Messenger(handler).getBinder());
        VehicleDataFilterPacket[] filter = new VehicleDataFilterPacket[1];
        waitFor(() -> (filter[0] = headUnit.take(VehicleDataFilterPacket.class)) != null);
        assertArrayEquals(new int[]{3}, filter[0].keys);
        headUnit.step("night");
        waitFor(() -> messages.stream().anyMatch(m -> m.what == 65347 && m.arg1 == 3
                && m.getData().getString("com.bosch.myspin.KEY_VEHICLE_DATA").contains("true")));
    }

    @Test
    public void navigationRequestReachesTheCar() throws Exception {
        link("2.0.x");
        NavigationInterface navigation = (NavigationInterface) service.onBind(
                new Intent("com.bosch.myspin.ACTION_BIND_NAVIGATION_INTERFACE"))
                .queryLocalInterface("com.bosch.myspin.serversdk.navigation.INavigation");
        Location location = new Location("test");
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        assertTrue(navigation.navigateToLocation(location, "Home"));
        NavigationPacket[] request = new NavigationPacket[1];
        waitFor(() -> (request[0] = headUnit.take(NavigationPacket.class)) != null);
        assertEquals(48500000L, request[0].coordinates.latitude.mantissa.getValue());
        assertEquals(9250000L, request[0].coordinates.longitude.mantissa.getValue());
    }

    @Test
    public void disconnectReturnsTheServiceToIdle() throws Exception {
        link("2.0.x");
        MySpinServiceInterface api = bindClient();
        headUnit.step("disconnect");
        waitFor(() -> MySpinService.getConnectionState() == 0);
        waitFor(() -> events.contains("disconnected"));
        assertTrue(Shadows.shadowOf(service).isStoppedBySelf());
        assertTrue(!api.isConnected());
        headUnit = null;
    }

    /**
     * The app's start of the link: the launcher's ServiceHelper starts the detector, the head unit
     * announces itself, the detector's broadcast starts the protocol service, and the launcher
     * configures the service it has bound; Robolectric only runs the services the app starts.
     */
    private void link(String version) throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        controller = Robolectric.buildService(MySpinService.class).create();
        service = controller.get();
        Intent bind = new Intent(app, MySpinService.class).setAction("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE");
        Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, MySpinService.class), service.onBind(bind));
        int udpPort;
        try (DatagramSocket free = new DatagramSocket()) {
            udpPort = free.getLocalPort();
        }
        ServiceHelper helper = ServiceHelper.getInstance();
        helper.attachNotification(new ServiceCallback() {
            @Override
            public void setRemoteService(MySpinInitInterface service) {
                init = service;
            }

            @Override
            public void onServiceLost(boolean forceCelServer) {
                init = null;
            }
        }, new Notification.Builder(app, "mySPIN").build());
        helper.configureService(true, udpPort,
                WifiAccessoryParser.parseWifiAccessoryFilter(app.getResources().getXml(R.xml.wifi_accessory_filter)));
        helper.onStart(app);
        idle();
        assertNotNull(init);

        Intent detect = startedService("com.bosch.myspin.action.START_DETECTOR");
        Robolectric.buildService(ConnectionDetectorService.class, detect).create().startCommand(0, 1);
        headUnit = new HeadUnit(version);
        headUnit.announce(udpPort);
        headUnit.accept(5000);

        Intent start = startedService("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE");
        assertTrue(start.getBooleanExtra("com.bosch.myspin.EXTRA_DETECTED_NETWORK", false));
        controller.withIntent(start).startCommand(0, 2);

        // The launcher configures the bound service with its apps, as on each resume.
        PackageDescriptor descriptor = new PackageDescriptor.Builder()
                .setAllowedIds(Collections.singletonList(1)).setIconPath("icon.png")
                .setActivityName("com.example.Main").setPriority(1)
                .setVehicleData(Collections.singletonList(new VehicleDataContainer(false, 3L))).build();
        init.addWhitelistedApps(Collections.singletonList(new PackageInfo(app.getPackageName(), "1", descriptor)));
        Bundle config = new Bundle();
        config.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS", new ArrayList<String>());
        init.startMySpinService(config);
        waitFor(() -> MySpinService.getConnectionState() == 3 && headUnit.isConnected());
    }

    /** The next service intent the app started with the action, others (binds) skipped. */
    private Intent startedService(String action) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while ((next = Shadows.shadowOf(app).getNextStartedService()) != null) {
                if (action.equals(next.getAction())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private MySpinServiceInterface bindClient() throws Exception {
        AppClient client = new AppClient.Stub() {
            @Override public void onConnectionStateChanged(boolean connected) { events.add(connected ? "connected" : "disconnected"); }
            @Override public void onClientData(Bundle data) { events.add("clientData"); }
            @Override public void onPhoneCallStateChanged(int state) { events.add("call " + state); }
            @Override public void onFrameRequest() { events.add("frameRequest"); }
            @Override public void onMotionEvent(MotionEvent event) {
                events.add("motion " + event.getActionMasked() + " " + event.getX() + "," + event.getY());
            }
            @Override public void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) { events.add("touch"); }
            @Override public void sendOemData(int key, byte[] data) { events.add("oem"); }
        };
        MySpinServiceInterface api = MySpinServiceInterface.Stub.asInterface(
                service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE")));
        api.appSelected(client, 1, app.getPackageName(), "com.example.Main", 20300, new Bundle());
        waitFor(() -> events.contains("connected"));
        return api;
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(met);
    }
}
