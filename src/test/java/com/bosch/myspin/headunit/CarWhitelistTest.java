/*
 * Checks what the car learns once the launcher has configured the service: the whitelist, app
 * icons, app starts and navigation. whitelist sends the head unit's language step and takes the
 * WhitelistRequestPacket it causes, names flattens a packet to display names in order, and
 * navigate binds the service's navigation interface and returns its answer for a city-only
 * destination. Each test instance owns one CarLinkHost, torn down in unlink. The navigation test
 * runs two cars in turn: the first with no extra navigation app installed, the second after
 * installing one and choosing it as the favourite before the handshake ends.
 */
package com.bosch.myspin.headunit;

import static com.bosch.myspin.headunit.CarLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.bosch.myspin.disconnected.launcher.DisconnectedMySpinServiceControlActivity;
import com.bosch.myspin.keyboardlib.IconPacket;
import com.bosch.myspin.keyboardlib.NavigationInterface;
import com.bosch.myspin.keyboardlib.NavigationPacket;
import com.bosch.myspin.keyboardlib.WhitelistRequestPacket;
import com.bosch.myspin.launcherlib.LauncherTest;
import com.bosch.myspin.launcherlib.MySpinConnectionState;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.maps.MapsActivity;
import com.bosch.myspin.virtualapps.music.ui.MusicFourWheelerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * What the car (stand-in head unit 2.0.x) is told once the launcher has configured the service
 * from its own app list: the whitelist of launchable apps, their icons, and navigation to the
 * favourite navigation app or else to the car's own navigation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class CarWhitelistTest {

    /**
     * The package of a navigation app installed only partway through the navigation test; before
     * that it is not in the whitelist.
     */
    private static final String NAVIGATION = "com.example.navigation";

    private final CarLinkHost host = new CarLinkHost();

    @After
    public void unlink() throws Exception {
        host.unlink();
    }

    @Test
    public void whitelistListsTheLaunchableApps() throws Exception {
        // Links a 2.0.x car, has it send its language, and collects the whitelist's display names
        // in the order they were sent.
        List<String> names = Arrays.stream(whitelist(host.link("2.0.x")).whitelist.entries)
                .map(e -> e.displayName.getValue()).collect(Collectors.toList());
        // Each app once, by its name, in the order of the whitelist's priorities (the launcher's is 0);
        // the navigation app is not installed, so not launchable.
        assertEquals(Arrays.asList("Launcher", "Phone", "Maps", "Music", "Contacts", "Calendar", "Demo"), names);
    }

    /** The service's app start rule: the identifier of a whitelisted virtual app starts its activity. */
    @Test
    public void appStartRequestStartsTheWhitelistedVirtualApp() throws Exception {
        // Takes the identifier of the whitelist entry named Music; get fails the test if no such
        // entry exists.
        String music = Arrays.stream(whitelist(host.link("2.0.x")).whitelist.entries)
                .filter(e -> "Music".equals(e.displayName.getValue())).findFirst().get().identifier.getValue();
        shadowOf(host.app).clearNextStartedActivities();
        // Asks for the start the way the car does, with the entry's identifier.
        host.service.onAppStartRequest(music);
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(host.app).getNextStartedActivity()) != null);
        assertEquals(MusicFourWheelerActivity.class.getName(), started[0].getComponent().getClassName());
    }

    @Test
    public void iconRequestInArgbGetsTheIcon() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        // The icon step names the maps activity class and asks for a 32 by 32 icon.
        headUnit.step("icon " + MapsActivity.class.getName() + " 32 32");
        IconPacket[] icon = new IconPacket[1];
        waitFor(() -> (icon[0] = headUnit.take(IconPacket.class)) != null);
        assertTrue(icon[0].data.length > 0);
    }

    /**
     * The favourite navigation app, chosen while the launcher has the next car's service configured
     * but not yet connected, reaches that service; the car still gets each app once, also after the
     * main activity resumes.
     */
    @Test
    public void navigateToStartsTheFavouriteAppOrElseTheCar() throws Exception {
        host.link("2.0.x");
        // Without a choice the first navigation app is the favourite: the built-in Maps.
        shadowOf(host.app).clearNextStartedActivities();
        // With no choice made, navigate returns true and starts the built-in maps activity with
        // the navigation action.
        assertTrue(navigate());
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(MapsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("com.bosch.myspin.action.INITIATE_NAVIGATION", started.getAction());
        // The first car is closed, and the test waits until the SDK sees the disconnect before
        // preparing the second.
        host.headUnit.close();
        waitFor(() -> !SdkInfo.getInstance().isConnected());

        // Installs the navigation app with a car activity so that it appears in the launcher's app
        // list.
        LauncherTest.install(host.app, NAVIGATION, "com.example.navigation.CarActivity");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.name = "com.example.navigation.NavigateActivity";
        resolve.activityInfo.packageName = NAVIGATION;
        resolve.activityInfo.exported = true;
        Intent navigateIntent = new Intent("com.bosch.myspin.action.INITIATE_NAVIGATION").setPackage(NAVIGATION);
        // A resolve entry for the navigation action limited to the package, so the app is found as
        // one that accepts navigation.
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(navigateIntent, resolve);
        host.announce("2.0.x");
        // CONNECTING means the service is configured but not yet connected, the window in which
        // the favourite must be chosen.
        waitFor(() -> host.launcher.getBlockScreen() == MySpinConnectionState.CONNECTING);
        // Picks the installed navigation app, by its package key, as the favourite.
        host.launcher.getPreferences().selectApp(host.launcher.getAppList().getAllApps().stream()
                .filter(a -> NAVIGATION.equals(a.getKey())).findFirst().get());
        host.awaitConnected();
        WhitelistRequestPacket[] whitelist = new WhitelistRequestPacket[1];
        waitFor(() -> (whitelist[0] = host.headUnit.take(WhitelistRequestPacket.class)) != null);
        // The navigation app now appears once, between Calendar and Demo.
        List<String> names = Arrays.asList("Launcher", "Phone", "Maps", "Music", "Contacts", "Calendar", "Navigation", "Demo");
        assertEquals(names, names(whitelist[0]));
        // The main screen opens in the session: its onResume configures the service with the app list again.
        Robolectric.buildActivity(DisconnectedMySpinServiceControlActivity.class).setup();
        // whitelist sends the language again; the resent list must equal the first, with no app
        // repeated.
        assertEquals(names, names(whitelist(host.headUnit)));
        shadowOf(host.app).clearNextStartedActivities();
        assertTrue(navigate());
        assertEquals("com.example.navigation.NavigateActivity",
                shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());

        // Once the favourite takes no navigation, the car navigates.
        shadowOf(host.app.getPackageManager()).removeResolveInfosForIntent(navigateIntent, NAVIGATION);
        // With the resolve entry gone, navigate still returns true, and the car receives a
        // NavigationPacket instead.
        assertTrue(navigate());
        waitFor(() -> host.headUnit.take(NavigationPacket.class) != null);
    }

    /** The whitelist the car gets once it has told its language. */
    private static WhitelistRequestPacket whitelist(HeadUnit headUnit) throws Exception {
        // The language step is what makes the service send the whitelist, so every caller gets a
        // fresh packet.
        headUnit.step("language en");
        WhitelistRequestPacket[] whitelist = new WhitelistRequestPacket[1];
        waitFor(() -> (whitelist[0] = headUnit.take(WhitelistRequestPacket.class)) != null);
        return whitelist[0];
    }

    private static List<String> names(WhitelistRequestPacket whitelist) {
        return Arrays.stream(whitelist.whitelist.entries).map(e -> e.displayName.getValue()).collect(Collectors.toList());
    }

    /**
     * Gives navigateToPlacemark's result; the destination Bundle holds only a city under the SDK's
     * extra key.
     */
    private boolean navigate() throws Exception {
        Bundle address = new Bundle();
        address.putString("com.bosch.myspin.EXTRA_NAVIGATION_DESTINATION_CITY", "Stuttgart");
        // Binding with the navigation action gives a binder whose local interface is the service's
        // NavigationInterface.
        return ((NavigationInterface) host.service.onBind(new Intent("com.bosch.myspin.ACTION_BIND_NAVIGATION_INTERFACE"))
                .queryLocalInterface("com.bosch.myspin.serversdk.navigation.INavigation")).navigateToPlacemark(address);
    }
}
