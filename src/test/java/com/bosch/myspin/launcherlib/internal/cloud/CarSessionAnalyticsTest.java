/*
 * Drives two car sessions through a car link host while the cloud analytics are switched on. It
 * then polls the local cloud server's event log until four protocol connection events arrive. The
 * check is that each session's START and STOP share a group id and that the id differs between the
 * sessions. The server process is the one CloudTest starts, started once for the class and stopped
 * after it.
 */
package com.bosch.myspin.launcherlib.internal.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.provider.Settings;

import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.keyboardlib.CloudConfiguration;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.myspin.launcherlib.internal.RegionImpl;
import com.bosch.myspin.serversdk.SdkInfo;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The analytics of car sessions under the app's own application (which registers the launcher),
 * through the app's car link, into the event log of the replacement cloud server started as
 * CloudTest starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class CarSessionAnalyticsTest {

    @BeforeClass
    public static void startServer() throws Exception {
        CloudTest.startServer();
    }

    @AfterClass
    public static void stopServer() {
        CloudTest.stopServer();
    }

    /** A car session's PROTOCOL_CONNECTION START and STOP share one id; the next session has its own. */
    @Test
    public void carSessionStartAndStopShareOneId() throws Exception {
        // The app's cloud settings, read once by CloudConfiguration, point at the test server.
        CloudConfiguration.getInstance(CloudTest.settings());
        // A device has an ANDROID_ID (the cloud client's key comes from it); Robolectric has none.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "5f3a9c0e7d21b846");
        LauncherService launcher = LauncherManager.getInstance().getLauncher();
        launcher.setRegion(new RegionImpl("DE"));
        // The user's choice: getBluetoothStatus() switches the cloud analytics on.
        assertEquals(LauncherService.AppStatus.ENABLED, launcher.getBluetoothStatus());
        // Routes the analytics bind intent to a transmitter instance before any session starts.
        CloudTest.bindTransmitter();
        CarLinkHost host = new CarLinkHost();
        // First session: closing the head unit's end ends it, and waiting for isConnected to turn
        // false keeps the second connect from overlapping it.
        host.link("2.0.x");
        host.headUnit.close();
        CarLinkHost.waitFor(() -> !SdkInfo.getInstance().isConnected());
        // The second session ends with unlink; together the two sessions give the four events
        // awaited below.
        host.connect("2.0.x");
        host.unlink();

        File log = new File(CloudTest.data, "analytics/events.log");
        List<String> sessions = CloudTest.waitFor(() -> {
            List<String> received = new ArrayList<>();
            try {
                for (String line : log.isFile() ? Files.readAllLines(log.toPath()) : new ArrayList<String>()) {
                    JSONObject event = new JSONObject(line);
                    if ("PROTOCOL_CONNECTION".equals(event.getString("eventType"))) {
                        received.add(event.getString("eventAction") + " " + event.getString("groupId"));
                    }
                }
            } catch (Exception e) {
                // An unreadable line, for example one still being written, makes this round return
                // null, so waitFor tries again.
                return null;
            }
            // Fewer than four connection events also means not yet.
            return received.size() >= 4 ? received : null;
        });
        // Each entry is the action and the group id joined by a space. Entries 0 and 2 are START
        // entries, and "START " is six characters long, so substring(6) leaves just the group id.
        String first = sessions.get(0).substring(6);
        String second = sessions.get(2).substring(6);
        assertFalse(first.equals(second));
        assertEquals(Arrays.asList("START " + first, "STOP " + first, "START " + second, "STOP " + second), sessions);
    }
}
