/*
 * Drives the app's car link end to end under Robolectric with a paused main looper. Each test gets
 * a fresh CarLinkHost in setUp, has it link, attach or announce a HeadUnit, pushes steps from the
 * head unit, and polls with waitFor until the effect shows on the phone side. That effect can be a
 * started activity, an entry in the host's shared event list, a packet taken back from the head
 * unit, or a connection-state listener call. unlink runs after every test and tears the link down,
 * stopping the ConnectivityHost only in the vehicle-mode tests that created one. Because the link
 * answers asynchronously, anything that depends on it is awaited rather than asserted right after
 * the step.
 */
package com.bosch.myspin.headunit;

import static com.bosch.myspin.headunit.CarLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.view.View;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.keyboardlib.AudioResultCode;
import com.bosch.myspin.keyboardlib.AudioStatus;
import com.bosch.myspin.keyboardlib.AudioType;
import com.bosch.myspin.keyboardlib.FrameUpdatePacket;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.VehicleDataFilterPacket;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.serverimpl.service.MySpinService;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.vehicledata.VehicleDataListenerRegistration;
import com.bosch.myspin.wlan.ConnectivityHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.IntStream;

/**
 * The link to the car through the stand-in head unit over loopback, started the way the app starts
 * it (see CarLinkHost): the launcher library runs the detector, the head unit's UDP broadcast is
 * detected, the launcher starts, binds and configures the protocol service, the head unit's
 * handshake connects, and what the user does in the car reaches the app and back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarLinkTest {

    private CarLinkHost host;
    private Application app;
    /**
     * The host's shared record of what the app side received, read here as prefixed strings such
     * as "motion 0 …", "frameRequest" or "disconnected".
     */
    private List<String> events;
    /**
     * Set only by tests that send steps or close the car themselves; the teardown goes through
     * host.unlink, not through this field.
     */
    private HeadUnit headUnit;
    /**
     * Created only by the vehicle-mode tests and null in all others, which is why unlink checks it
     * before stopping.
     */
    private ConnectivityHost vehicleLink;

    @Before
    public void setUp() {
        host = new CarLinkHost();
        app = host.app;
        events = host.events;
    }

    @After
    public void unlink() throws Exception {
        host.unlink();
        if (vehicleLink != null) {
            vehicleLink.stop();
        }
    }

    @Test
    public void homeKeyOpensTheCarHomeScreen() throws Exception {
        headUnit = host.link("2.0.x");
        // Cleared so that the next started activity read below comes from the home step, not from
        // an activity started while linking.
        Shadows.shadowOf(app).clearNextStartedActivities();
        headUnit.step("home");
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent home = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals("com.bosch.myspin.INTENT_LAUNCHER_HOME", home.getAction());
        // Resolving the intent checks that the package manager routes the home action to the
        // connected home screen, not only that some intent was sent.
        ResolveInfo target = app.getPackageManager().resolveActivity(home, 0);
        assertEquals("com.bosch.myspin.homescreen.ConnectedActivity", target.activityInfo.name);
    }

    @Test
    public void touchReachesTheForegroundApp() throws Exception {
        headUnit = host.link("2.0.x");
        // Binds a client app so that there is a foreground app for the touch to reach.
        host.bindClient();
        headUnit.step("touch 10 20");
        // A press and a release, in the phone's screen coordinates.
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("motion 0 "))
                && events.stream().anyMatch(e -> e.startsWith("motion 1 ")));
    }

    @Test
    public void framesArriveCompressedAsNegotiated() throws Exception {
        // This test links with the 1.0.x head unit; the frame checks below rest on what that
        // version negotiates.
        headUnit = host.link("1.0.x");
        MySpinServiceInterface api = host.bindClient();
        headUnit.step("visible on");
        // The client is asked for a frame only after the head unit reports its screen visible.
        waitFor(() -> events.contains("frameRequest"));
        // Answers the frame request; the 16 passed here is matched below by the length of the
        // inflated rectangle data.
        api.onFrameAvailable(16, 0, 0);
        FrameUpdatePacket[] frame = new FrameUpdatePacket[1];
        // The one-element array lets the lambda hand the packet it took back to the test; take
        // gives null until a packet of that type has arrived, so the poll keeps going until then.
        waitFor(() -> (frame[0] = headUnit.take(FrameUpdatePacket.class)) != null);
        // The rectangle is 800 wide, and its data inflates back to 16 bytes, which shows the
        // payload was sent compressed.
        assertEquals(800, frame[0].body.rectangles[0].bounds.width.getValue());
        assertEquals(16, HeadUnit.inflate(frame[0].body.rectangles[0].data).length);
    }

    @Test
    public void vehicleDataReachesARegisteredClient() throws Exception {
        headUnit = host.link("2.0.x");
        host.bindClient();
        // A synchronized list, since the handler adds to it while the test's predicate reads it.
        List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Message.obtain(msg) keeps a copy, because the looper recycles the original once
                // handleMessage returns.
                messages.add(Message.obtain(msg));
            }
        };
        // Binding with the vehicle-data registration action gives a binder whose local interface
        // is the registration object; the handler's messenger is registered with it as a listener.
        IBinder binder = host.service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_VEHICLEDATA_REGISTRATION"));
        ((VehicleDataListenerRegistration) binder.queryLocalInterface(
                "com.bosch.myspin.serversdk.vehicledata.IVehicleDataListenerRegistration"))
                .registerListener(new Messenger(handler).getBinder());
        VehicleDataFilterPacket[] filter = new VehicleDataFilterPacket[1];
        // Registering the listener makes the service send the head unit a vehicle-data filter,
        // taken here once it arrives.
        waitFor(() -> (filter[0] = headUnit.take(VehicleDataFilterPacket.class)) != null);
        // The launcher's own entry allows the night mode (key 3).
        assertTrue(IntStream.of(filter[0].keys).anyMatch(key -> key == 3));
        headUnit.step("night");
        // The night step must reach the handler as a message with what 65347, arg1 3 (the
        // night-mode key checked above) and a value string containing "true".
        waitFor(() -> messages.stream().anyMatch(m -> m.what == 65347 && m.arg1 == 3
                && m.getData().getString("com.bosch.myspin.KEY_VEHICLE_DATA").contains("true")));
    }

    @Test
    public void audioFocusRequestIsAnsweredToTheApp() throws Exception {
        host.link("2.0.x");
        List<AudioStatus> answers = Collections.synchronizedList(new ArrayList<>());
        // The listener on the SDK singleton records each focus status it hears; any answer passes,
        // whatever its status or result code.
        SdkInfo.getInstance().registerListener(new SdkInfo.Listener() {
            @Override
            public void onConnectionStateChanged(boolean connected) {
            }

            @Override
            public void onAudioFocusChanged(AudioType audioType, AudioStatus status, AudioResultCode resultCode) {
                answers.add(status);
            }
        });
        SdkInfo.getInstance().requestAudioFocus(AudioType.Main);
        waitFor(() -> !answers.isEmpty());
    }

    @Test
    public void disconnectReturnsTheServiceToIdle() throws Exception {
        headUnit = host.link("2.0.x");
        MySpinServiceInterface api = host.bindClient();
        headUnit.step("disconnect");
        // The service must first report state 0; the client's "disconnected" event is then awaited
        // separately.
        waitFor(() -> MySpinService.getConnectionState() == 0);
        waitFor(() -> events.contains("disconnected"));
        // The service must have stopped itself, and the bound client's interface must no longer
        // report a connection.
        assertTrue(Shadows.shadowOf(host.service).isStoppedBySelf());
        assertTrue(!api.isConnected());
    }

    /**
     * A car that drops the link before the handshake ends its session: the launcher is told, and the
     * next car's announcement is found and connects.
     */
    @Test
    public void linkDroppedBeforeTheHandshakeLetsTheNextCarConnect() throws Exception {
        // Starts the launcher and runs the services it started, without linking any car yet.
        host.start();
        host.runStartedServices();
        HeadUnit dropping = new HeadUnit("2.0.x");
        // The announcement goes to the host's UDP port, where the detector listens.
        dropping.announce(host.udpPort);
        // Each poll runs the services started in answer to the announcement, until the service
        // reports a state other than 0.
        waitFor(() -> {
            host.runStartedServices();
            return MySpinService.getConnectionState() != 0;
        });
        // Closing at this point drops the link before the handshake has ended.
        dropping.close();
        // Both sides must settle: the service back at state 0 and the launcher's block screen at
        // DISCONNECTED.
        waitFor(() -> MySpinService.getConnectionState() == 0
                && host.launcher.getBlockScreen() == MySpinConnectionState.DISCONNECTED);
        // A fresh car must then be found and connect fully, which shows the dropped session left
        // nothing behind.
        host.connect("2.0.x");
    }

    /**
     * A car attached on USB starts the app in vehicle mode and connects; when it leaves, the main
     * screen hears DISCONNECTED.
     */
    @Test
    @Config(shadows = CarLinkHost.AccessoryUsbManager.class)
    public void usbCarConnectsAndItsLeavingGivesDisconnected() throws Exception {
        host.setUpDevice();
        vehicleLink = new ConnectivityHost();
        AppSettings.getInstance(app).setSetupCompleted(true);
        // The head unit is attached as a USB accessory, reported through the AccessoryUsbManager
        // shadow named in this test's Config.
        headUnit = host.attach("2.0.x");
        // The activity is created with the accessory-attached intent, as Android launches it for a
        // plugged-in accessory.
        host.activity = Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class,
                new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)).create();
        // The vehicle-link service is run between create and start, so it is running before the
        // activity resumes.
        vehicleLink.runStartedService();
        host.activity.start().resume().visible();
        List<MySpinConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        host.launcher.addConnectionListener(states::add);
        // Services started along the way are run on each poll until the launcher has reported
        // CONNECTED and the head unit sees the link.
        waitFor(() -> {
            host.runStartedServices();
            return states.contains(MySpinConnectionState.CONNECTED) && headUnit.isConnected();
        });
        // The USB manager stops reporting the accessory before the head unit closes, so the
        // departure looks like an unplug.
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).setAttachedUsbAccessory(null);
        headUnit.close();
        waitFor(() -> states.contains(MySpinConnectionState.DISCONNECTED));
    }

    /** An accessory of another maker, attached when the launcher starts, is not the accessory filter's. */
    @Test
    public void accessoryTheFilterDoesNotAdmitStartsNoSession() throws Exception {
        // The accessory's maker and model are not ones the filter admits, so starting the launcher
        // with it attached must leave the service at 0 and the block screen DISCONNECTED.
        Shadows.shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE))
                .setAttachedUsbAccessory(new UsbAccessory("Other", "Player", null, "1", null, "0002"));
        host.start();
        host.runStartedServices();
        assertEquals(0, MySpinService.getConnectionState());
        assertEquals(MySpinConnectionState.DISCONNECTED, host.launcher.getBlockScreen());
    }

    /**
     * The main screen opened while a car is linked (the splash hands over to it, or the phone is
     * turned) shows the connected banner and starts the car home screen.
     */
    @Test
    public void mainScreenOpenedWhileLinkedShowsTheBannerAndStartsTheCarHomeScreen() throws Exception {
        host.link("2.0.x");
        // As on Android, the main screen's unbinding of the session (its connectivity reset) tells
        // the launcher of no lost service.
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Shadows.shadowOf(app).clearNextStartedActivities();
        // setup runs create, start and resume, so the screen sees the linked car as it would after
        // a handover or rotation.
        Activity main = Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).setup().get();
        ArrayList<View> banner = new ArrayList<>();
        // findViewsWithText appends to the list, so it grows across polls; any shown match passes.
        waitFor(() -> {
            main.getWindow().getDecorView().findViewsWithText(banner,
                    app.getString(R.string.connectionIndicatorConnected), View.FIND_VIEWS_WITH_TEXT);
            return banner.stream().anyMatch(View::isShown);
        });
        List<String> started = new ArrayList<>();
        // Drains every started activity, because the home screen intent need not be the first one
        // started.
        for (Intent next; (next = Shadows.shadowOf(app).getNextStartedActivity()) != null; ) {
            started.add(next.getAction());
        }
        // The list of started actions is the failure message, showing what was started instead.
        assertTrue(started.toString(), started.contains("com.bosch.myspin.INTENT_LAUNCHER_HOME"));
    }

    /**
     * A car that leaves after the main screen opened while it was linked (the screen's connectivity
     * reset closes the launcher library) ends its session: the launcher hears DISCONNECTED.
     */
    @Test
    public void carLeavingAfterTheMainScreenOpenedWhileLinkedGivesDisconnected() throws Exception {
        headUnit = host.link("2.0.x");
        // As on Android, an unbinding tells of no lost service.
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).setup();
        List<MySpinConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        // The listener is added after the main screen has opened, so only state changes from then
        // on are recorded.
        host.launcher.addConnectionListener(states::add);
        headUnit.close();
        waitFor(() -> states.contains(MySpinConnectionState.DISCONNECTED));
    }

    /**
     * The main screen follows each car: connected, disconnected with the car's position stored when
     * it leaves, and the next car found and connected.
     */
    @Test
    public void mainScreenFollowsEachCar() throws Exception {
        host.setUpDevice();
        vehicleLink = new ConnectivityHost();
        AppSettings.getInstance(app).setSetupCompleted(true);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The GPS provider is enabled so that the fix simulated below reaches location listeners.
        Shadows.shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        host.activity = Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).create();
        vehicleLink.runStartedService();
        host.activity.start().resume().visible();
        List<MySpinConnectionState> states = Collections.synchronizedList(new ArrayList<>());
        host.launcher.addConnectionListener(states::add);

        // In vehicle mode the launcher starts once the Bluetooth setup and the Wi-Fi P2P group connect.
        vehicleLink.connect();
        // Connects a car and closes it at once; its leaving must be heard as DISCONNECTED.
        host.connect("2.0.x").close();
        waitFor(() -> states.contains(MySpinConnectionState.DISCONNECTED));
        // indexOf gives the first occurrence and -1 when absent, so the contains check is needed;
        // without it, a missing CONNECTED would still satisfy the ordering.
        assertTrue(states.toString(), states.contains(MySpinConnectionState.CONNECTED)
                && states.indexOf(MySpinConnectionState.CONNECTED) < states.indexOf(MySpinConnectionState.DISCONNECTED));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.7982);
        fix.setLongitude(9.0686);
        // A fix after the car left must be stored as the vehicle's latitude, compared as a float
        // within 1e-4 of 48.7982.
        Shadows.shadowOf(locations).simulateLocation(fix);
        waitFor(() -> Math.abs(AppSettings.getInstance(app).getVehicleLatitude() - 48.7982f) < 1e-4f);

        // The next car must again be found and connect with the same main screen still open.
        host.connect("2.0.x");
    }
}
