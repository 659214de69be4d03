/*
 * Drives a full car link under Robolectric and prints what each side sees. CarLinkHost starts the
 * launcher and connects a head unit of the chosen version, and the first activity the service
 * starts is then built, printed and saved as an image. A client app is bound, and each script step
 * goes to the head unit. After each step the main looper runs, the client's new events are
 * printed, a frame is sent for every frame request, and started activities are drained. Audio
 * focus and a navigation request follow, and the link is then closed.
 */
package com.bosch.myspin.headunit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SharedMemory;
import android.view.View;

import com.bosch.myspin.disconnected.StartDriver;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.NavigationInterface;
import com.bosch.myspin.serverimpl.service.MySpinService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.Deflater;

/**
 * Runs the app's link to the car under Robolectric with the stand-in head unit connected over
 * loopback (the host's part only, see CarLinkHost): the launcher library started as the main
 * activity starts it, detection, handshake, the car home screen the service opens,
 * then the head unit's script of user steps while a client app shows on the car screen and sends a
 * frame when asked. Prints what happens on both ends and writes the car home screen to
 * target/carlink.png. Options: -Dheadunit.version=1.0.x|1.1.x|1.2.x|2.0.x (2.0.x),
 * -Dheadunit.script=FILE (steps, one a line). Not part of the test run:
 * mvn -B test -Dtest=CarLinkDriver -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CarLinkDriver {

    /**
     * Used when no script file is given; each entry goes to HeadUnit.step unchanged.
     */
    private static final List<String> DEFAULT_STEPS = Arrays.asList("language en", "icon com.bosch.myspin.disconnected",
            "visible on", "touch 400 240", "knob cw", "knob ok", "night", "moving", "call 1", "call 0", "home", "wait 500");

    @Test
    public void drive() throws Exception {
        // The default version decides, through its prefix, whether frames are compressed by the
        // client (not 1.0) or sent raw.
        String version = System.getProperty("headunit.version", "2.0.x");
        String script = System.getProperty("headunit.script");
        // Files.readAllLines reads the script as UTF-8, and a missing file throws before any link
        // is made.
        List<String> steps = new ArrayList<>(script == null ? DEFAULT_STEPS : Files.readAllLines(Paths.get(script)));
        CarLinkHost host = new CarLinkHost();
        // Returns only after the service, the head unit and the launcher all report a connection,
        // or fails after 10 s.
        HeadUnit headUnit = host.link(version);
        System.out.println("=== phone: protocol service CONNECTED to the head unit (protocol " + version + ")");
        System.out.println("=== phone: launcher " + host.launcher.getBlockScreen());
        // Takes the first activity start recorded on the application, so it must run before the
        // loop below drains the remaining starts.
        showCarHomeScreen(host.app);

        // bindClient returns once the client has been told "connected", so "connected" is in
        // events before the first step.
        MySpinServiceInterface client = host.bindClient();
        // Counts how many events are already printed, so each step prints only what arrived since
        // the previous one.
        int told = 0;
        for (String step : steps) {
            // Blank lines and lines starting with # in a script are skipped.
            if (step.trim().isEmpty() || step.trim().startsWith("#")) {
                continue;
            }
            headUnit.step(step);
            // Ten rounds of idling and a 30 ms sleep, about 300 ms in all, give answers that come
            // from off the main thread time to be posted and run.
            for (int i = 0; i < 10; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(30);
            }
            // A copy fixes the list for this pass; events that arrive meanwhile are printed after
            // the next step, because told is set to this copy's size.
            List<String> events = new ArrayList<>(host.events);
            for (String event : events.subList(told, events.size())) {
                System.out.println("=== phone: client app told " + event);
                if ("frameRequest".equals(event)) {
                    // The frame is answered at once; only 1.0.x heads get it raw.
                    sendFrame(client, !version.startsWith("1.0"));
                }
            }
            told = events.size();
            Intent started;
            // Every activity started during the step is printed and removed, so none pile up for
            // later steps.
            while ((started = shadowOf(host.app).getNextStartedActivity()) != null) {
                System.out.println("=== phone: started " + started);
            }
        }
        // Must run before unlink, while the client is still bound and the link is up.
        phoneSide(host, client);
        host.unlink();
        // unlink already waited for state 0, so this line shows the state left after closing.
        System.out.println("=== phone: protocol service state " + MySpinService.getConnectionState() + " (0 = idle)");
    }

    /** What the phone's side asks of the car: audio focus for the client app, a navigation. */
    private static void phoneSide(CarLinkHost host, MySpinServiceInterface client) throws Exception {
        // The client's package name and the audio control and type values travel in the bundle
        // passed to method 3 of the service.
        Bundle audio = new Bundle();
        audio.putString("com.bosch.myspin.KEY_PACKAGE_NAME", host.app.getPackageName());
        audio.putInt("KEY_AUDIO_CONTROL", 1);
        audio.putInt("KEY_AUDIO_TYPE", 1);
        System.out.println("=== phone: client app requests audio focus");
        client.callMethod(3, audio);
        // queryLocalInterface returns the in-process object behind the navigation binder, which
        // the cast needs; a null here would fail on the call below.
        NavigationInterface navigation = (NavigationInterface) host.service.onBind(
                new Intent("com.bosch.myspin.ACTION_BIND_NAVIGATION_INTERFACE"))
                .queryLocalInterface("com.bosch.myspin.serversdk.navigation.INavigation");
        Location location = new Location("driver");
        location.setLatitude(48.7758);
        location.setLongitude(9.1829);
        System.out.println("=== phone: navigate to 48.7758, 9.1829: " + navigation.navigateToLocation(location, "Stuttgart"));
        // About 600 ms of idling and sleeping lets the car's answers to audio and navigation
        // arrive before the link is closed.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(30);
        }
    }

    /** Starts the activity of the launcher intent the service started, prints it and draws it. */
    private static void showCarHomeScreen(Application app) {
        // Null when the service started no activity; an intent that resolves to nothing also
        // returns without a screenshot.
        Intent intent = shadowOf(app).getNextStartedActivity();
        System.out.println("=== phone: started " + intent);
        ResolveInfo target = intent == null ? null : app.getPackageManager().resolveActivity(intent, 0);
        if (target == null) {
            return;
        }
        try {
            // The resolved class name is loaded and built through setup, so the activity is
            // created, started and resumed with the service's intent.
            Activity activity = Robolectric.buildActivity(
                    Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            System.out.println("=== car home screen " + activity.getClass().getName());
            View root = activity.getWindow().getDecorView();
            StartDriver.printTexts(root);
            // Zero sizes before layout are raised to 1 pixel, because createBitmap rejects them.
            Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                    Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/carlink.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/carlink.png");
        } catch (Throwable e) {
            System.out.println("=== car home screen " + target.activityInfo.name + " not shown: " + e);
        }
    }

    /**
     * The client's frame: a screen of the head unit's size in one colour, written to the service's
     * shared memory; ZLIB compressed as the head unit asked, except for 1.0.x where the phone
     * compresses.
     */
    private static void sendFrame(MySpinServiceInterface client, boolean compress) throws Exception {
        // Both parcels are taken from the pool and not recycled here.
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        // The reply holds, in this order, the exception header, the frame size, a flag and, when
        // the flag is 1, the shared memory; the reads below must keep that order.
        client.asBinder().transact(4097, data, reply, 0);
        // After an in-process transact the reply's position can sit at its end, so it is rewound
        // before reading.
        reply.setDataPosition(0);
        reply.readException();
        int size = reply.readInt();
        byte[] pixels = new byte[size];
        // Every byte has the same value, so the frame is one colour and compresses to very little.
        Arrays.fill(pixels, (byte) 0x40);
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        if (compress) {
            // A default Deflater writes the ZLIB format, header and checksum included.
            Deflater deflater = new Deflater();
            deflater.setInput(pixels);
            deflater.finish();
            byte[] chunk = new byte[65536];
            // deflate returns how many bytes it put into chunk; a 100,000-byte output would take
            // two calls, writing 65,536 then 34,464 bytes.
            while (!deflater.finished()) {
                frame.write(chunk, 0, deflater.deflate(chunk));
            }
            // end frees the deflater's native memory at once instead of waiting for it to be
            // collected.
            deflater.end();
        } else {
            frame.write(pixels);
        }
        // Without the flag no memory follows and nothing is written, but the service is still told
        // the frame's size below.
        if (reply.readInt() == 1) {
            ByteBuffer memory = SharedMemory.CREATOR.createFromParcel(reply).mapReadWrite();
            // put writes from the mapped buffer's start, and the frame must fit the mapped region
            // or put throws BufferOverflowException.
            memory.put(frame.toByteArray());
        }
        System.out.println("=== phone: client app sends a frame, " + size + " bytes, " + frame.size() + (compress ? " ZLIB" : " raw"));
        // The compression used: ZLIB (2) or none (0).
        client.onFrameAvailable(frame.size(), 0, compress ? 2 : 0);
    }
}
