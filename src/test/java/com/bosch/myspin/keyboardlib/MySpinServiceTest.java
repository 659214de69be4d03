package com.bosch.myspin.keyboardlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.view.MotionEvent;

import com.bosch.myspin.serverimpl.service.MySpinService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The protocol service started for a detected network connection whose peer is a socket playing a
 * v2.0 head unit: handshake, runtime features for a bound client app, and the reset on disconnect.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MySpinServiceTest {

    private Application app;
    private Socket ivi;
    private OutputStream out;
    private Reader reader;
    private MySpinService service;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void connect() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Socket phone = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
            ivi = server.accept();
            ivi.setSoTimeout(5000);
            Settings2.getInstance().setSocket(phone);
        }
        out = ivi.getOutputStream();
        reader = new Reader(ivi.getInputStream());

        ServiceController<MySpinService> controller = Robolectric.buildService(MySpinService.class).create();
        service = controller.get();
        Intent start = new Intent("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE");
        start.putExtra("com.bosch.myspin.EXTRA_DETECTED_NETWORK", true);
        start.putExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT", new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME"));
        start.putExtra("com.bosch.myspin.EXTRA_MYSPIN_SERVICE_NOTIFICATION", new Notification.Builder(app, "test").build());
        controller.withIntent(start).startCommand(0, 1);
        assertEquals(2, MySpinService.getConnectionState());

        Bundle config = new Bundle();
        config.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS", new ArrayList<String>());
        MySpinInitInterface.Stub.asInterface(service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE")))
                .startMySpinService(config);
        idle();
        assertEquals(5, MySpinService.getConnectionState());

        ClientProtocolVersionPacket version = new ClientProtocolVersionPacket();
        version.version.major.setValue(2);
        version.version.minor.setValue(0);
        version.version.build.setValue(1);
        send(version);
        assertTrue(reader.next() instanceof ServerProtocolAcknowledgePacket);
        ClientInitPacket init = new ClientInitPacket();
        init.name.setValue("HU");
        init.screenWidth.setValue(800);
        init.screenHeight.setValue(480);
        init.capabilities = 3;
        init.supportedCompressions = 2;
        init.frameFormat.pixelFormat = 3;
        init.keyCodes.codes = new int[]{12, 14, 30, 31, 32, 33};
        send(init);
        assertTrue(reader.next() instanceof ServerInitAcknowledgePacket);
        assertTrue(reader.next() instanceof ServerInitPacket);
        assertTrue(reader.next() instanceof ServerInitDonePacket);
        ClientInitDonePacket done = new ClientInitDonePacket();
        done.successful = 1;
        send(done);
        waitFor(() -> MySpinService.getConnectionState() == 3);
    }

    @After
    public void disconnect() throws Exception {
        ivi.close();
        waitFor(() -> MySpinService.getConnectionState() == 0);
    }

    @Test
    public void handshakeConnectsAndStartsTheLauncher() {
        assertEquals(3, MySpinService.getConnectionState());
        List<Intent> broadcasts = Shadows.shadowOf(app).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> "com.bosch.myspin.action.ACTION_ON_MYSPIN_CONNECTED".equals(i.getAction())));
        assertEquals("com.bosch.myspin.INTENT_LAUNCHER_HOME", Shadows.shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void boundClientGetsFrameRequestsTouchesAndSendsFrames() throws Exception {
        MySpinServiceInterface api = bindClient();
        waitFor(() -> events.contains("connected") && events.contains("frameRequest"));
        android.os.Parcel data = android.os.Parcel.obtain();
        android.os.Parcel reply = android.os.Parcel.obtain();
        api.asBinder().transact(4097, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        assertEquals(800 * 480 * 4, reply.readInt());

        UiVisibilityPacket visibility = new UiVisibilityPacket();
        visibility.visibility = 1;
        send(visibility);
        idle();
        api.onFrameAvailable(16, 0, 0);
        idle();
        assertNotNull(reader.until(FrameStreamPacketV20x.class));

        MultiTouchPacket touch = new MultiTouchPacket();
        touch.touches.count.setValue(1);
        TouchPointField point = new TouchPointField();
        point.id.setValue(7);
        point.x.setValue(10);
        point.y.setValue(20);
        point.state = 1;
        touch.touches.points = new TouchPointField[]{point};
        send(touch);
        waitFor(() -> events.stream().anyMatch(e -> e.startsWith("motion")));
    }

    @Test
    public void homeSoftKeyOpensTheLauncher() throws Exception {
        Shadows.shadowOf(app).clearNextStartedActivities();
        SoftKeyPacket home = new SoftKeyPacket();
        home.eventType = 2;
        home.keyNumber = 1;
        send(home);
        waitFor(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("com.bosch.myspin.INTENT_LAUNCHER_HOME", Shadows.shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void audioFocusRequestIsAnsweredToTheApp() throws Exception {
        MySpinServiceInterface api = bindClient();
        List<Message> messages = Collections.synchronizedList(new ArrayList<>());
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(Message.obtain(msg));
            }
        };
        Bundle messenger = clientArgs();
        messenger.putParcelable("com.bosch.myspin.KEY_SDK_MESSENGER", new Messenger(handler));
        api.callMethod(1, messenger);
        Bundle audio = clientArgs();
        audio.putInt("KEY_AUDIO_CONTROL", 1);
        audio.putInt("KEY_AUDIO_TYPE", 1);
        api.callMethod(3, audio);
        idle();
        AudioFocusPacket request = reader.until(AudioFocusPacket.class);
        IviResponsePacket answer = new IviResponsePacket();
        answer.requestId.setValue(request.requestId.getValue());
        answer.status = 1;
        send(answer);
        waitFor(() -> messages.stream().anyMatch(m -> m.what == 4));
    }

    @Test
    public void navigateToUsesEmbeddedNavigation() throws Exception {
        IBinder binder = service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_NAVIGATION_INTERFACE"));
        NavigationInterface navigation = (NavigationInterface) binder.queryLocalInterface(
                "com.bosch.myspin.serversdk.navigation.INavigation");
        assertEquals(0, navigation.getVersion());
        android.location.Location location = new android.location.Location("test");
        location.setLatitude(48.5);
        location.setLongitude(9.25);
        assertTrue(navigation.navigateToLocation(location, "Home"));
    }

    private MySpinServiceInterface bindClient() throws Exception {
        AppClient client = new AppClient.Stub() {
            @Override public void onConnectionStateChanged(boolean connected) { events.add(connected ? "connected" : "disconnected"); }
            @Override public void onClientData(Bundle data) { events.add("clientData"); }
            @Override public void onPhoneCallStateChanged(int state) { events.add("call " + state); }
            @Override public void onFrameRequest() { events.add("frameRequest"); }
            @Override public void onMotionEvent(MotionEvent event) { events.add("motion " + event.getX() + "," + event.getY()); }
            @Override public void onTouchEvent(int[] type, int[] x, int[] y, int[] id, int count) { events.add("touch"); }
            @Override public void sendOemData(int key, byte[] data) { events.add("oem"); }
        };
        MySpinServiceInterface api = MySpinServiceInterface.Stub.asInterface(
                service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE")));
        api.appSelected(client, 1, app.getPackageName(), "com.example.Main", 20300, new Bundle());
        idle();
        return api;
    }

    private Bundle clientArgs() {
        Bundle args = new Bundle();
        args.putString("com.bosch.myspin.KEY_PACKAGE_NAME", app.getPackageName());
        return args;
    }

    private void send(Packet packet) throws Exception {
        out.write(Packet.serialize(packet));
        out.flush();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Reads the phone's packets as the head unit, skipping keep-alive pings. */
    private static final class Reader {
        private final InputStream in;
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private int read;

        Reader(InputStream in) {
            this.in = in;
        }

        Packet next() throws Exception {
            byte[] chunk = new byte[4096];
            while (true) {
                byte[] all = buffer.toByteArray();
                Packet packet = Packet2.parseServerPacket(all, read, all.length - read);
                if (packet != null) {
                    read += packet.getLength();
                    if (packet.getHeader().type != PingPacket.TYPE) {
                        return packet;
                    }
                    continue;
                }
                int n = in.read(chunk);
                if (n < 0) {
                    return null;
                }
                buffer.write(chunk, 0, n);
            }
        }

        <T extends Packet> T until(Class<T> type) throws Exception {
            Packet packet;
            do {
                packet = next();
            } while (packet != null && !type.isInstance(packet));
            return type.cast(packet);
        }
    }
}
