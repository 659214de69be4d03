/*
 * Drives the app over a protocol 2.0.x link from CarLinkHost and checks what reaches the car and
 * what comes back from it: frame packets taken from the HeadUnit queue, touch input recorded as
 * "motion" entries in host.events, and the layout of car-screen activities and dialogs measured
 * against the frame's area. Every test calls host.link first, and the shared host is unlinked
 * after each test. firstFrame and settle both wait through CarLinkHost.waitFor, so the app and the
 * link keep running while a test waits. Layout checks compare a view's window location plus its
 * size with the frame's width and height, each multiplied by ScreenCaptureManager.getDensityScale.
 */
package com.bosch.myspin.headunit;

import static com.bosch.myspin.headunit.CarLinkHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bosch.myspin.disconnected.PhoneAppTest;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.FrameStreamPacketV20x;
import com.bosch.myspin.keyboardlib.MySpinServiceInterface;
import com.bosch.myspin.keyboardlib.OverrideCompressionAckPacket;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.keyboardlib.ScreenCaptureManager;
import com.bosch.myspin.virtualapps.common.search.SearchEditText;
import com.bosch.myspin.virtualapps.dialer.DialerActivity;
import com.bosch.myspin.virtualapps.maps.MapsActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Frames to the car and touches from it, with the stand-in head unit of protocol 2.0.x and a client
 * app on the car screen: the car's compression override, its hidden UI and a two-finger touch; the
 * car home screen's own frame, the dialer's keys and its dialog in the frame, the button bar of maps'
 * searching dialog below its content.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class ScreenAndTouchTest {

    /**
     * JUnit creates a new instance for each test, so each test gets its own host and link.
     */
    private final CarLinkHost host = new CarLinkHost();

    @After
    public void unlink() throws Exception {
        // Runs even after a failed test, so the link that host.link opened is always torn down
        // before the next test starts.
        host.unlink();
    }

    /** Shows the client on the car and returns the first frame the car gets of it. */
    private FrameStreamPacketV20x firstFrame(HeadUnit headUnit, MySpinServiceInterface client) throws Exception {
        // The car must show the UI before it requests frames; the client reports a frame only once
        // the host has recorded that request, so the frame answers it.
        headUnit.step("visible on");
        waitFor(() -> host.events.contains("frameRequest"));
        client.onFrameAvailable(64, 0, 0);
        // A one-element array lets the lambda store the packet it polls for, because a lambda can
        // only capture effectively final locals.
        FrameStreamPacketV20x[] frame = new FrameStreamPacketV20x[1];
        waitFor(() -> (frame[0] = headUnit.take(FrameStreamPacketV20x.class)) != null);
        return frame[0];
    }

    /** Lets the app run for the time: its main looper and the link. */
    private static void settle(long ms) throws InterruptedException {
        // Polls until the wall clock passes the deadline, so settle(300) keeps the app and the
        // link running for at least 300 ms.
        long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() >= end);
    }

    @Test
    public void uncompressedOverrideLabelsRawFramesUncompressed() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        MySpinServiceInterface client = host.bindClient();
        headUnit.step("compression 4");
        // Waiting for the acknowledgement makes sure the override is in effect before the first
        // frame is requested.
        waitFor(() -> headUnit.take(OverrideCompressionAckPacket.class) != null);
        // The first frame after the acknowledgement carries exactly the compression value the car
        // asked for.
        assertEquals(4, firstFrame(headUnit, client).frameStream.frames[0].format.compression);
    }

    @Test
    public void hiddenUiGetsNoFrames() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        MySpinServiceInterface client = host.bindClient();
        // Frames must first be flowing, so the later silence comes from hiding the UI and not from
        // a link that never sent anything.
        firstFrame(headUnit, client);
        headUnit.step("visible off");
        // Gives frames already in flight time to arrive, so the drain loop below can empty the
        // queue of them.
        settle(300);
        while (headUnit.take(FrameStreamPacketV20x.class) != null) {
            // the frames sent before the car hid its UI
        }
        // The client delivers new frames as an app does; none of them reaches the hidden UI.
        for (int i = 0; i < 5; i++) {
            // Each frame gets a different first argument (64, 65, … 68), so none of them can be
            // mistaken for a repeat of an earlier frame.
            client.onFrameAvailable(64 + i, 0, 0);
            settle(100);
        }
        assertNull(headUnit.take(FrameStreamPacketV20x.class));
    }

    @Test
    public void twoFingerTouchGivesEachPointerOnceScaledOnce() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        host.bindClient();
        headUnit.step("touch 100 100 300 300");
        // Four events is the least a two-finger press and release can give; the settle afterwards
        // lets any extra or duplicated events arrive, so the size check below can catch them.
        waitFor(() -> host.events.stream().filter(e -> e.startsWith("motion ")).count() >= 4);
        settle(300);
        List<String> touches = new ArrayList<>();
        host.events.stream().filter(e -> e.startsWith("motion ")).forEach(touches::add);
        // A press of both fingers, then their release at the same points.
        assertEquals(4, touches.size());
        // Each release matches the press at the same index, with only the leading "motion 0"
        // changed to "motion 1". For example, "motion 0 A" pairs with "motion 1 A", so each
        // pointer's scaled position appears exactly once per phase.
        assertEquals(touches.get(0).replace("motion 0", "motion 1"), touches.get(2));
        assertEquals(touches.get(1).replace("motion 0", "motion 1"), touches.get(3));
        // Both press entries must start with "motion 0 ", so the two fingers arrive as two
        // separate presses and not as one merged event.
        assertTrue(touches.toString(), touches.get(0).startsWith("motion 0 ") && touches.get(1).startsWith("motion 0 "));
    }

    /** Asserts that the view lies inside the frame of the given size (its window is drawn at the frame's origin). */
    private static void assertInside(View view, int width, int height) {
        // Window coordinates are enough here because the window is drawn at the frame's origin.
        // For example, a view at y 400 that is 100 high fails in a 480-high frame, because 500 >
        // 480.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        assertTrue(location[0] >= 0 && location[1] >= 0 && location[0] + view.getWidth() <= width
                && location[1] + view.getHeight() <= height);
    }

    @Test
    public void carHomeScreenFrameHoldsTheWholeScreen() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        // Linking makes the service start the car home screen; that intent is resolved to its
        // activity class and built here, so that screen is what the capture draws.
        Intent home = shadowOf(host.app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(Class.forName(host.app.getPackageManager()
                .resolveActivity(home, 0).activityInfo.name).asSubclass(Activity.class), home).setup().get();
        headUnit.step("visible on");
        FrameStreamPacketV20x[] frame = new FrameStreamPacketV20x[1];
        waitFor(() -> (frame[0] = headUnit.take(FrameStreamPacketV20x.class)) != null);
        // The capture draws the frame's size times the density scale into the frame.
        float scale = ScreenCaptureManager.getDensityScale();
        View screen = activity.getWindow().getDecorView();
        // The decor view's width must equal the frame width times the scale, cast to int. For
        // example, a frame 800 wide at scale 1.5 gives 1200.
        assertEquals((int) (frame[0].frameStream.frames[0].area.width.get() * scale), screen.getWidth());
        // Every app of the grid, the last row's too, lies inside the frame.
        ViewGroup grid = shownGrid(screen, screen.getWidth());
        int frameHeight = (int) (frame[0].frameStream.frames[0].area.height.get() * scale);
        int[] location = new int[2];
        for (int i = 0; i < grid.getChildCount(); i++) {
            grid.getChildAt(i).getLocationInWindow(location);
            // Only the bottom edge is checked for each cell, so a last row pushed below the frame
            // fails the test.
            assertTrue(location[1] + grid.getChildAt(i).getHeight() <= frameHeight);
        }
    }

    @Test
    public void dialerKeysAndDialogButtonsLieInsideTheFrame() throws Exception {
        HeadUnit headUnit = host.link("2.0.x");
        // The car home screen the service started is on the car screen first.
        Intent home = shadowOf(host.app).getNextStartedActivity();
        // The home screen must be built first so that the dialer opens on top of it, as it would
        // on the car.
        Robolectric.buildActivity(Class.forName(host.app.getPackageManager()
                .resolveActivity(home, 0).activityInfo.name).asSubclass(Activity.class), home).setup();
        headUnit.step("visible on");
        FrameStreamPacketV20x[] frame = new FrameStreamPacketV20x[1];
        waitFor(() -> (frame[0] = headUnit.take(FrameStreamPacketV20x.class)) != null);
        float scale = ScreenCaptureManager.getDensityScale();
        // The frame's area in pixels at the app's density; every layout check in this test
        // compares against these two numbers.
        int width = (int) (frame[0].frameStream.frames[0].area.width.get() * scale);
        int height = (int) (frame[0].frameStream.frames[0].area.height.get() * scale);
        // Without the call log permission, tapping recents shows a dialog instead of the list, and
        // that dialog is what this test checks.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_CALL_LOG);
        DialerActivity dialer = Robolectric.buildActivity(DialerActivity.class).setup().get();
        settle(100);
        // The last key row (* 0 #) lies inside the frame.
        assertInside(dialer.findViewById(R.id.key_row4_col1), width, height);
        assertInside(dialer.findViewById(R.id.key_row4_col3), width, height);
        // Recents without the call log permission: the two-button dialog's OK lies inside the frame.
        dialer.findViewById(R.id.recents_button).performClick();
        settle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's window is drawn at the frame's origin at the car screen's size, as the dialer's.
        assertEquals(width, dialog.getWindow().getDecorView().getWidth());
        assertInside(dialog.findViewById(AppResources.id.secondButton), width, height);

        // Maps' search while it runs (the page never answers, the task waits): the custom dialog's
        // button bar lies below its content (the progress indicator's root), whole, inside the frame.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        MapsActivity maps = Robolectric.buildActivity(MapsActivity.class).setup().get();
        settle(100);
        maps.findViewById(AppResources.id.search_button).performClick();
        settle(100);
        SearchEditText search = maps.findViewById(AppResources.id.search_edit);
        search.setText("Springfield");
        // The Enter key on the search field is what starts the search.
        search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        settle(100);
        Dialog searching = ShadowDialog.getLatestDialog();
        assertTrue(searching.isShowing());
        // The progress indicator's parent is taken as the dialog's content block, so the button
        // bar can be placed against it.
        View content = (View) PhoneAppTest.find(searching.getWindow().getDecorView(), ProgressBar.class).getParent();
        View buttonBar = searching.findViewById(AppResources.id.buttonBar);
        int[] contentAt = new int[2];
        int[] barAt = new int[2];
        content.getLocationInWindow(contentAt);
        buttonBar.getLocationInWindow(barAt);
        // The bar's top must be at or below the content's bottom edge; any overlap fails.
        assertTrue(barAt[1] >= contentAt[1] + content.getHeight());
        // The laid-out height must equal the height the bar asks for, so a bar squeezed by the
        // layout fails even when it lies inside the frame.
        assertEquals(buttonBar.getLayoutParams().height, buttonBar.getHeight());
        assertInside(buttonBar, width, height);
    }

    /** The app grid of the home screen's page in view. */
    private static ViewGroup shownGrid(View view, int screenWidth) {
        // Searches depth first and returns the first match in child order, or null when there is
        // none.
        int[] location = new int[2];
        view.getLocationInWindow(location);
        // A page off to either side has an x outside 0 up to the screen's width and is skipped.
        // For example, with a 1200-wide screen the page next to the shown one sits at x 1200 or at
        // x −1200.
        if (view.getId() == AppResources.id.app_grid && view.isShown() && location[0] >= 0 && location[0] < screenWidth) {
            return (ViewGroup) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a view that is not a
        // group.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ViewGroup found = shownGrid(((ViewGroup) view).getChildAt(i), screenWidth);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
