package com.bosch.myspin.serversdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bosch.myspin.keyboardlib.ClientCustomDataPacket;
import com.bosch.myspin.keyboardlib.ClientInitDonePacket;
import com.bosch.myspin.keyboardlib.ClientInitPacket;
import com.bosch.myspin.keyboardlib.ClientProtocolVersionPacket;
import com.bosch.myspin.keyboardlib.FrameStreamPacketV20x;
import com.bosch.myspin.keyboardlib.FrameV12x;
import com.bosch.myspin.keyboardlib.MySpinInitInterface;
import com.bosch.myspin.keyboardlib.Packet;
import com.bosch.myspin.keyboardlib.Packet2;
import com.bosch.myspin.keyboardlib.Settings2;
import com.bosch.myspin.keyboardlib.UiVisibilityPacket;
import com.bosch.myspin.serverimpl.service.MySpinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
import java.util.function.BooleanSupplier;
import java.util.zip.Inflater;

/**
 * A client app's screen through the SDK, bound to the protocol service while a socket plays the
 * head unit: the SDK turns connected with the service, a knob turn of the head unit moves the
 * app's focus, and the app's frame reaches the head unit zlib-compressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SdkInfoTest {

    /** The app's screen: two buttons, the knob turns forward from the first to the second. */
    public static class ScreenActivity extends Activity {
        Button first;
        Button second;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            first = new Button(this);
            first.setId(1);
            first.setNextFocusForwardId(2);
            second = new Button(this);
            second.setId(2);
            for (Button button : new Button[]{first, second}) {
                button.setFocusableInTouchMode(true);
                layout.addView(button);
            }
            setContentView(layout);
            first.requestFocus();
        }
    }

    private OutputStream out;

    @Test
    public void connectedScreenTakesKnobEventsAndSendsFrames() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setPackagesForUid(Process.myUid(), app.getPackageName());
        Socket ivi;
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            Settings2.getInstance().setSocket(new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort()));
            ivi = server.accept();
        }
        ivi.setSoTimeout(5000);
        out = ivi.getOutputStream();
        Reader reader = new Reader(ivi.getInputStream());

        ServiceController<MySpinService> controller = Robolectric.buildService(MySpinService.class).create();
        MySpinService service = controller.get();
        controller.withIntent(new Intent("com.bosch.myspin.ACTION_START_MYSPIN_SERVICE")
                .putExtra("com.bosch.myspin.EXTRA_DETECTED_NETWORK", true)
                .putExtra("com.bosch.myspin.EXTRA_LAUNCHER_INTENT", new Intent("com.bosch.myspin.INTENT_LAUNCHER_HOME"))
                .putExtra("com.bosch.myspin.EXTRA_MYSPIN_SERVICE_NOTIFICATION", new Notification.Builder(app, "test").build()))
                .startCommand(0, 1);
        Bundle config = new Bundle();
        config.putStringArrayList("com.bosch.myspin.EXTRA_ALLOWED_KEYBOARDS", new ArrayList<String>());
        MySpinInitInterface.Stub.asInterface(service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_INIT_INTERFACE")))
                .startMySpinService(config);

        Intent bind = new Intent("com.bosch.myspin.ACTION_BIND_MYSPIN_SERVICE");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind.setPackage(app.getPackageName()),
                new ComponentName(app, MySpinService.class), service.onBind(bind));
        SdkInfo.getInstance().init(app);
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        SdkInfo.getInstance().connect();
        SdkSession.getInstance().resume();
        idle();
        assertFalse(SdkInfo.getInstance().isConnected());

        ClientProtocolVersionPacket version = new ClientProtocolVersionPacket();
        version.version.major.setValue(2);
        version.version.minor.setValue(0);
        version.version.build.setValue(1);
        send(version);
        ClientInitPacket init = new ClientInitPacket();
        init.name.setValue("HU");
        init.screenWidth.setValue(160);
        init.screenHeight.setValue(96);
        init.capabilities = 3;
        init.supportedCompressions = 2;
        init.frameFormat.pixelFormat = 3;
        init.keyCodes.codes = new int[]{12, 14, 20, 21, 30, 31, 32, 33};
        send(init);
        ClientInitDonePacket done = new ClientInitDonePacket();
        done.successful = 1;
        send(done);
        waitFor(() -> SdkInfo.getInstance().isConnected());

        UiVisibilityPacket visibility = new UiVisibilityPacket();
        visibility.visibility = 1;
        send(visibility);
        FrameStreamPacketV20x stream = reader.until(FrameStreamPacketV20x.class);
        FrameV12x frame = stream.frameStream.frames[0];
        Inflater inflater = new Inflater();
        inflater.setInput(frame.data, 0, frame.dataLength.get());
        byte[] pixels = new byte[160 * 96 * 4 + 1];
        int length = inflater.inflate(pixels);
        assertTrue(inflater.finished());
        // pixel format 3: four bytes a pixel
        assertEquals(frame.area.width.get() * frame.area.height.get() * 4, length);

        assertTrue(activity.first.isFocused());
        ClientCustomDataPacket knob = new ClientCustomDataPacket();
        knob.eventType = 5;
        knob.dataType.value = 1;
        knob.data = new byte[]{20};
        knob.dataLength.value = knob.data.length;
        send(knob);
        waitFor(() -> activity.second.isFocused());

        ivi.close();
        waitFor(() -> MySpinService.getConnectionState() == 0);
        assertFalse(SdkInfo.getInstance().isConnected());
    }

    private void send(Packet packet) throws Exception {
        out.write(Packet.serialize(packet));
        out.flush();
    }

    private static void idle() throws InterruptedException {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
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

        <T extends Packet> T until(Class<T> type) throws Exception {
            byte[] chunk = new byte[4096];
            while (true) {
                byte[] all = buffer.toByteArray();
                Packet packet = Packet2.parseServerPacket(all, read, all.length - read);
                if (packet == null) {
                    int n = in.read(chunk);
                    assertTrue("head unit link closed", n > 0);
                    buffer.write(chunk, 0, n);
                } else {
                    read += packet.getLength();
                    if (type.isInstance(packet)) {
                        return type.cast(packet);
                    }
                }
                idle();
            }
        }
    }
}
