/*
 * Checks that the connection detector service WlanCore starts connects only to head units the
 * whitelist accepts. The test builds the service from WlanCore's start intent and waits until its
 * UDP port is bound. It then plays a head unit with a loopback TCP server socket plus a UDP sender
 * whose JSON announcement names that TCP port. A rejected manufacturer must cause no connection
 * within one second and no broadcast. An accepted one must be connected and announced, and the
 * socket kept in ConnectionSettings must be the phone's end of that very connection.
 */
package com.bosch.myspin.serverimpl.connection.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.bosch.myspin.keyboardlib.ConnectionSettings;
import com.bosch.myspin.wlan.WlanCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The network detection that the WLAN core starts: a head unit's UDP broadcast on 127.0.0.1 with a
 * whitelisted identification makes the detector connect to the head unit's TCP port and announce
 * the device; any other identification is ignored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DetectorTest {

    @Test
    public void onlyWhitelistedHeadUnitIsConnectedAndAnnounced() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WlanCore.getInstance().start(app);
        // The service start is only recorded, so the test reads its intent for the broadcast port
        // (0 if missing) and builds the service itself.
        Intent start = shadowOf(app).getNextStartedService();
        int port = start.getIntExtra("com.bosch.myspin.extra.UDP_BROADCAST_PORT", 0);
        ServiceController<ConnectionDetectorService> controller =
                Robolectric.buildService(ConnectionDetectorService.class, start).create().startCommand(0, 1);
        try (ServerSocket headUnit = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             DatagramSocket udp = new DatagramSocket()) {
            // UDP has no retry, so a datagram sent before the port is bound would be lost and the
            // test would time out.
            awaitUdpListener(port);
            // One second is the window in which a connection would reveal that a rejected head
            // unit was contacted.
            headUnit.setSoTimeout(1000);
            broadcast(udp, port, "Other", headUnit.getLocalPort());
            try {
                headUnit.accept().close();
                fail("a head unit outside the whitelist was connected");
            } catch (SocketTimeoutException expected) {
                // ignored, as it should be
            }
            assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

            headUnit.setSoTimeout(5000);
            // Only the manufacturer differs from the first announcement.
            broadcast(udp, port, "Bosch", headUnit.getLocalPort());
            try (Socket accepted = headUnit.accept()) {
                long end = System.currentTimeMillis() + 5000;
                // Polls for up to five seconds, idling the main looper so work the detector posted
                // to the main thread can send the broadcast.
                while (shadowOf(app).getBroadcastIntents().isEmpty() && System.currentTimeMillis() < end) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(20);
                }
                Intent detected = shadowOf(app).getBroadcastIntents().get(0);
                assertEquals("com.bosch.myspin.action.ON_DEVICE_DETECTED", detected.getAction());
                assertTrue(detected.getBooleanExtra("com.bosch.myspin.extra.NETWORK_DETECTED", false));
                Socket phone = ConnectionSettings.getInstance().getSocket();
                // The server sees the client's port as the remote port, so equality with the phone
                // socket's local port proves they are the same connection.
                assertEquals(accepted.getPort(), phone.getLocalPort());
                phone.close();
            }
        }
        controller.destroy();
    }

    private static void broadcast(DatagramSocket udp, int port, String manufacturer, int tcpPort) throws Exception {
        // hostname and port tell the detector where to connect, and identification is what the
        // whitelist judges.
        byte[] message = ("{\"hostname\":\"127.0.0.1\",\"port\":" + tcpPort + ",\"version\":1,\"identification\":"
                + "{\"manufacturer\":\"" + manufacturer + "\",\"model\":\"m\",\"vendor\":\"v\",\"version\":\"1\"}}")
                .getBytes(StandardCharsets.UTF_8);
        udp.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), port));
    }

    /** Waits until the detector's thread has bound its UDP port (Linux socket tables). */
    private static void awaitUdpListener(int port) throws Exception {
        // /proc/net/udp lists local addresses as hex address, colon and four uppercase hex port
        // digits, so port 8000 is matched as ":1F40 ".
        String local = String.format(":%04X ", port);
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            // Both tables are read because the socket may be bound as IPv4 or IPv6.
            for (String table : new String[]{"/proc/net/udp", "/proc/net/udp6"}) {
                if (Files.readAllLines(Paths.get(table)).stream().anyMatch(line -> line.contains(local))) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        fail("detector does not listen on UDP port " + port);
    }
}
