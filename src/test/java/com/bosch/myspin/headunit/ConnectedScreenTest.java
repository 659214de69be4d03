package com.bosch.myspin.headunit;

import static com.bosch.myspin.headunit.CarLinkHost.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.launcherlib.BlockScreenBuilder;
import com.bosch.myspin.launcherlib.ResourceIds;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/**
 * The phone's connected screen: the app's block screen configuration (the launcher library's
 * showBlockScreen) reaches the app's SDK through the protocol service of a car link, the screen
 * covers the app's activity with its label and goes when the user swipes it away.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
@LooperMode(LooperMode.Mode.PAUSED)
public class ConnectedScreenTest {

    @Test
    public void connectedScreenShowsLabelUntilSwipedAway() throws Exception {
        CarLinkHost host = new CarLinkHost();
        host.setUpDevice();
        host.launcher.showBlockScreen(new BlockScreenBuilder().setTitle("Connected to HU").setCaption("Swipe up")
                .setIconId(ResourceIds.Drawable.btc_power).build(host.app));
        ShadowWindowManagerImpl windows = connectInFront(host);
        waitFor(() -> windows.getViews().stream().anyMatch(view -> hasLabel(view, "Connected to HU")));
        View screen = windows.getViews().stream().filter(view -> hasLabel(view, "Connected to HU")).findFirst().get();

        swipeUp(screen);
        assertTrue(windows.getViews().stream().noneMatch(view -> hasLabel(view, "Connected to HU")));
        host.unlink();
    }

    /**
     * Without a block screen of the app, the connected screen shows the launcher's own views: its power icon.
     * It has no logo or label, and it is swiped away all the same.
     */
    @Test
    public void connectedScreenShowsTheLaunchersViews() throws Exception {
        CarLinkHost host = new CarLinkHost();
        host.setUpDevice();
        ShadowWindowManagerImpl windows = connectInFront(host);
        waitFor(() -> windows.getViews().stream().map(view -> view.<View>findViewById(ResourceIds.id.menu_exit))
                .anyMatch(icon -> icon instanceof ImageView && icon.isShown() && ((ImageView) icon).getDrawable() != null));
        swipeUp(windows.getViews().stream().filter(view -> view.findViewById(ResourceIds.id.menu_exit) != null).findFirst().get());
        assertTrue(windows.getViews().stream().noneMatch(view -> view.findViewById(ResourceIds.id.menu_exit) != null));
        host.unlink();
    }

    private static void swipeUp(View screen) {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 400, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 300, MotionEvent.ACTION_MOVE, 100, 20, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP, 100, 20, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The app's own activity is in front when the car comes: it starts the launcher as link() does.
     * Returns the activity's windows.
     */
    private static ShadowWindowManagerImpl connectInFront(CarLinkHost host) throws Exception {
        host.activity = Robolectric.buildActivity(Activity.class).create();
        host.launcher.attachWithListener(host.activity.get(), null);
        host.launcher.onStart(host.activity.get());
        Activity activity = host.activity.start().resume().visible().get();
        host.connect("2.0.x");
        return Shadow.extract(activity.getWindowManager());
    }

    private static boolean hasLabel(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasLabel(((ViewGroup) view).getChildAt(i), label)) {
                    return true;
                }
            }
        }
        return false;
    }
}
