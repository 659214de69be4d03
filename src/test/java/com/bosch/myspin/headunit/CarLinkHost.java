package com.bosch.myspin.headunit;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.view.MotionEvent;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.keyboardlib.AppClient;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.ServiceCallback;
import com.bosch.myspin.keyboardlib.ServiceHelper;
import com.bosch.myspin.keyboardlib.WifiAccessoryParser;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serverimpl.whitelist.PackageDescriptor;
import com.bosch.myspin.serverimpl.whitelist.PackageInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataContainer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a car link under Robolectric, shared by CarLinkTest and CarLinkDriver: it runs
 * the services the app starts (Robolectric only records the start intents) and plays the launcher
 * where the launcher drives the link (ServiceHelper's callback, the service configuration). The
 * head unit's part is {@link HeadUnit}.
 */
final class CarLinkHost {

    final Application app = RuntimeEnvironment.getApplication();
    /** What the client app bound by {@link #bindClient()} was told, in order. */
    final List<String> events = Collections.synchronizedList(new ArrayList<>());
    MySpinService service;
    HeadUnit headUnit;
    private volatile MySpinInitInterface init;

    /**
     * The app's start of the link: the launcher's ServiceHelper starts the detector, the head unit
     * of the version announces itself, the detector's broadcast starts the protocol service, and the
     * launcher configures the service it has bound. Returns once both ends are connected.
     */
    HeadUnit link(String version) throws Exception {
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        ServiceController<MySpinService> controller = Robolectric.buildService(MySpinService.class).create();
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
        waitFor(() -> init != null);

        Intent detect = startedService("com.bosch.myspin.action.START_DETECTOR");
        Robolectric.buildService(ConnectionDetectorService.class, detect).create().startCommand(0, 1);
        headUnit = new HeadUnit(version);
        headUnit.announce(udpPort);
        headUnit.accept(5000);

        Intent start = startedService("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE");
        assertTrue(start.getBooleanExtra("com.bosch.myspin.EXTRA_DETECTED_NETWORK", false));
        controller.withIntent(start).startCommand(0, 2);

        // The launcher configures the bound service with its apps, as on each resume: here the app
        // itself, allowed the night mode (vehicle data key 3).
        PackageDescriptor descriptor = new PackageDescriptor.Builder()
                .setAllowedIds(Collections.singletonList(1)).setIconPath("icon.png")
                .setActivityName("com.example.Main").setPriority(1)
                .setVehicleData(Collections.singletonList(new VehicleDataContainer(false, 3L))).build();
        init.addWhitelistedApps(Collections.singletonList(new PackageInfo(app.getPackageName(), "1", descriptor)));
        Bundle config = new Bundle();
        config.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS", new ArrayList<String>());
        init.startMySpinService(config);
        waitFor(() -> MySpinService.getConnectionState() == 3 && headUnit.isConnected());
        return headUnit;
    }

    /**
     * Ends the link from the car's side and the launcher's detection; waits for the idle service.
     */
    void unlink() throws Exception {
        ServiceHelper.getInstance().onDestroy(app);
        if (headUnit != null) {
            headUnit.close();
            waitFor(() -> MySpinService.getConnectionState() == 0);
        }
    }

    /**
     * Binds a client app that shows itself on the car screen, recording what it is told in
     * {@link #events}.
     */
    MySpinServiceInterface bindClient() throws Exception {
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

    /** The next service intent the app started with the action; other intents (binds) are skipped. */
    Intent startedService(String action) throws InterruptedException {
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
        assertNotNull(found[0]);
        return found[0];
    }

    /** Runs the main looper while waiting up to 10 s for the condition; fails if it is not met. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(met);
    }
}
