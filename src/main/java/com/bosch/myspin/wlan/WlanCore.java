/*
 * Starts the head-unit detection service with the launcher's configuration. start reads the Wi-Fi
 * accessory filter from an XML resource. Unless the filter blocks all head units, it sends
 * ConnectionDetectorService a start action with three extras: the stored UDP listener port,
 * broadcast listening switched on, and the filter as the whitelist. The class keeps no state, and
 * one shared instance serves every caller.
 */
package com.bosch.myspin.wlan;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.bosch.myspin.keyboardlib.WifiAccessoryParser;
import com.bosch.myspin.launcherlib.ResourceIds;
import com.bosch.myspin.launcherlib.internal.LauncherPreferences;
import com.bosch.myspin.serverimpl.connection.detector.ConnectionDetectorService;
import com.bosch.myspin.serverimpl.connection.detector.Whitelist;

/**
 * Network side of the WLAN connection. Once the IVI is connected over Bluetooth, the head unit
 * will be reached over Wi-Fi, so the UDP broadcast detection is started with the launcher's
 * configuration: its UDP listener port and the Wi-Fi accessory filter.
 */
public final class WlanCore {

    private static final WlanCore INSTANCE = new WlanCore();

    private WlanCore() {
    }

    public static WlanCore getInstance() {
        return INSTANCE;
    }

    /**
     * Starts the network detection. Nothing is started while the accessory filter blocks all
     * head units.
     */
    public void start(Context context) {
        // The filter is parsed again from the resource on every start, so each start intent
        // carries the current whitelist.
        Whitelist whitelist = WifiAccessoryParser.parseWifiAccessoryFilter(
                context.getResources().getXml(ResourceIds.Xml.wifiAccessoryFilter));
        // A blocked filter only returns. A detector that is already running is not stopped here;
        // WlanHelper.update stops it through its own path.
        if (whitelist.isBlocked()) {
            Log.i("MySpin:WlanP2P:Core", "start: network detection is blocked by the accessory filter");
            return;
        }
        // The port comes from LauncherPreferences at call time, so a changed port takes effect
        // with the next start.
        int port = LauncherPreferences.getInstance(context).getUdpListenerPort();
        Intent intent = new Intent(context, ConnectionDetectorService.class)
                .setAction("com.bosch.myspin.action.START_DETECTOR")
                .putExtra("com.bosch.myspin.extra.UDP_BROADCAST_PORT", port)
                .putExtra("com.bosch.myspin.extra.EXTRA_BROADCAST_LISTENER_ENABLED", true)
                .putExtra("com.bosch.myspin.extra.WHITELISTED_ACCESSORIES", whitelist);
        // Each call sends a fresh start intent. A detector service that is already running
        // receives it again rather than a second one starting.
        context.startService(intent);
    }
}
