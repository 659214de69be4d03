/*
 * Runs a client app's screen through the SDK against a head unit that CarLinkHost links with
 * protocol "2.0.x". A two-button activity is created and the SDK session resumed, and the tests
 * then check the connected flag, the frame the head unit receives, focus moving on a knob step,
 * and the window size before and after unlinking. waitFor polls conditions that change on other
 * threads. idle drains the paused main looper several times so that connection callbacks run.
 */
package com.bosch.myspin.serversdk;

import static com.bosch.myspin.headunit.CarLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bosch.myspin.headunit.CarLinkHost;
import com.bosch.myspin.headunit.HeadUnit;
import com.bosch.myspin.keyboardlib.FrameStreamPacketV20x;
import com.bosch.myspin.keyboardlib.FrameV12x;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.util.zip.Inflater;

/**
 * A client app's screen through the SDK, bound to the protocol service the launcher started for the
 * stand-in head unit (see CarLinkHost): the SDK turns connected with the service, a knob turn of the
 * head unit moves the app's focus, and the app's frame reaches the head unit zlib-compressed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class SdkInfoTest {

    /** The app's screen: two buttons, the knob turns forward from the first to the second. */
    public static class ScreenActivity extends Activity {
        /**
         * Package-private so the test can read focus directly.
         */
        Button first;
        Button second;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            first = new Button(this);
            // Ids are set so that setNextFocusForwardId(2) on the first button points at the
            // second, the path a forward knob turn follows.
            first.setId(1);
            first.setNextFocusForwardId(2);
            second = new Button(this);
            second.setId(2);
            for (Button button : new Button[]{first, second}) {
                // Buttons are not focusable in touch mode by default, and this lets requestFocus
                // succeed even when the window is in touch mode.
                button.setFocusableInTouchMode(true);
                layout.addView(button);
            }
            setContentView(layout);
            first.requestFocus();
        }
    }

    @Test
    public void connectedScreenTakesKnobEventsAndSendsFrames() throws Exception {
        CarLinkHost host = new CarLinkHost();
        HeadUnit headUnit = host.link("2.0.x");
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        // Resumed after the activity exists, and idle then lets the connection with the service
        // complete.
        SdkSession.getInstance().resume();
        idle();
        assertTrue(SdkInfo.getInstance().isConnected());

        headUnit.step("visible on");
        FrameStreamPacketV20x[] stream = new FrameStreamPacketV20x[1];
        // A one-element array carries the packet out of the lambda, which can only capture
        // effectively final variables.
        waitFor(() -> (stream[0] = headUnit.take(FrameStreamPacketV20x.class)) != null);
        FrameV12x frame = stream[0].frameStream.frames[0];
        Inflater inflater = new Inflater();
        inflater.setInput(frame.data, 0, frame.dataLength.get());
        // One byte larger than the expected pixels, so a longer decoded frame would fill the spare
        // byte and fail the length check: for 800x480 the expected length is 1,536,000 and the
        // buffer is 1,536,001.
        byte[] pixels = new byte[frame.area.width.get() * frame.area.height.get() * 4 + 1];
        int length = inflater.inflate(pixels);
        // finished() proves the zlib stream ended within the buffer instead of stopping because
        // the buffer ran out.
        assertTrue(inflater.finished());
        // pixel format 3: four bytes a pixel
        assertEquals(frame.area.width.get() * frame.area.height.get() * 4, length);

        assertTrue(activity.first.isFocused());
        headUnit.step("knob cw press");
        // Polled, because the focus change follows events that arrive from the head unit on
        // another thread.
        waitFor(() -> activity.second.isFocused());

        host.unlink();
        // Checked right after unlink, so disconnecting must be reflected synchronously.
        assertFalse(SdkInfo.getInstance().isConnected());
    }

    /** While linked the app's screen is laid out at the car's size; once the car leaves, at the phone's again. */
    @Test
    public void screenIsLaidOutFullSizeAgainAfterTheCarLeaves() throws Exception {
        CarLinkHost host = new CarLinkHost();
        host.link("2.0.x");
        ScreenActivity activity = Robolectric.buildActivity(ScreenActivity.class).setup().get();
        SdkSession.getInstance().resume();
        idle();
        assertTrue(SdkInfo.getInstance().isConnected());
        // A width other than MATCH_PARENT shows the window was sized to the car's screen.
        assertNotEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().width);

        host.unlink();
        assertFalse(SdkInfo.getInstance().isConnected());
        // Both dimensions must return to MATCH_PARENT once unlinked.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, activity.getWindow().getAttributes().height);
    }

    private static void idle() throws InterruptedException {
        // Five idles with 10 ms sleeps give background threads time to post callbacks between
        // drains.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
