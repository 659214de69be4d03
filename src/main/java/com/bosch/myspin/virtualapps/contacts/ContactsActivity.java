/*
 * Host activity for the contacts screens on the car display, acting as the callback target of its
 * fragments. onCreate places the start screen, chosen from the vehicle's moving state and
 * two-wheeler flag, into fragment_container. showFragment replaces that screen and adds a back
 * stack entry, while navigateBack, goBack and clearSearch unwind the stack. Selections from the
 * screens end either in onCallRequested, which dials through the head unit or the phone, or in the
 * shared CalendarActivity.startNavigation.
 */
package com.bosch.myspin.virtualapps.contacts;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.View;

import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.BaseActivity;
import com.bosch.myspin.keyboardlib.BaseFragment;
import com.bosch.myspin.keyboardlib.CalendarEventInfo;
import com.bosch.myspin.keyboardlib.ContactListFragment;
import com.bosch.myspin.keyboardlib.ContactsFragmentActionCallback;
import com.bosch.myspin.keyboardlib.ContactsMovingFragment;
import com.bosch.myspin.keyboardlib.ContactsTwoWheelerListFragment;
import com.bosch.myspin.keyboardlib.DialogFactory;
import com.bosch.myspin.keyboardlib.FocusAwareDialog;
import com.bosch.myspin.keyboardlib.R;
import com.bosch.myspin.serversdk.MySpinException;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.calendar.CalendarActivity;
import com.bosch.myspin.virtualapps.contacts.callback.ContactsActionCallback;

/**
 * The contacts app of the car screen. It shows the contact list, or one contact at a time while
 * the vehicle moves, and carries out the actions of its screens: calls go through the head unit
 * while connected, else through the phone; appointments start the navigation.
 */
public class ContactsActivity extends BaseActivity implements ContactsVirtualAppActionCallback,
        ContactsFragmentActionCallback, ContactsActionCallback {

    private static final String TAG = "MySpin:ContactsApp";
    /** Vehicle data key of the moving state; its "value" is true while the vehicle moves. */
    private static final long KEY_MOVING = 2L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts);
        // Only on first creation; after a recreation the fragment manager restores the shown
        // fragment, and replacing it again would reset the screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, createStartFragment()).commit();
        }
    }

    /**
     * @return the first screen: the variant for a moving vehicle, the grouped list of a
     * two-wheeler, else the contact list.
     */
    protected Fragment createStartFragment() {
        // Checked before the two-wheeler flag, so a moving two-wheeler also gets the moving
        // screen.
        if (isVehicleMoving()) {
            return new ContactsMovingFragment();
        }
        return SdkInfo.getInstance().isTwoWheeler() ? ContactsTwoWheelerListFragment.newInstance(null)
                : new ContactListFragment();
    }

    /**
     * @return true while the connected vehicle reports that it moves.
     */
    protected boolean isVehicleMoving() {
        try {
            // Boolean.TRUE.equals turns a missing or non-Boolean value into false; an SDK error
            // also counts as not moving.
            return Boolean.TRUE.equals(SdkInfo.getInstance().getVehicleData(KEY_MOVING).get("value"));
        } catch (MySpinException e) {
            return false;
        }
    }

    @Override
    public void showFragment(Fragment fragment) {
        // The same tag names the fragment, its back stack entry and the tracked screen; other
        // fragments fall back to their simple class name.
        String tag = fragment instanceof BaseFragment ? ((BaseFragment) fragment).getFragmentTag()
                : fragment.getClass().getSimpleName();
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, fragment, tag)
                .addToBackStack(tag)
                .commit();
        trackScreen(tag);
    }

    @Override
    public void navigateBack() {
        // Pops one entry; unlike goBack it never finishes the activity, even when the stack is
        // empty.
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void goBack() {
        // With entries left, one is popped; on the start screen the activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    public void onEntrySelected(String name, String value) {
        // A selected entry is treated as a call request.
        onCallRequested(name, value);
    }

    @Override
    public void onGroupEntrySelected(Object value) {
        // Values that are not calendar events are ignored.
        if (value instanceof CalendarEventInfo) {
            onEventSelected((CalendarEventInfo) value);
        }
    }

    @Override
    public void onContactSelected(String contactName, String number) {
        onCallRequested(contactName, number);
    }

    @Override
    public void onContactNotFound() {
        // A lookup that found no contact returns to the previous screen.
        navigateBack();
    }

    /**
     * Calls the number through the head unit while connected, else through the phone.
     */
    @Override
    public void onCallRequested(String name, String number) {
        // Falls back to the number when the name is null or empty: name "" with number "123" gives
        // "123".
        String displayName = name != null && !name.isEmpty() ? name : number;
        if (SdkInfo.getInstance().isConnected()) {
            // While connected, the call goes to the head unit with displayName and the number.
            SdkInfo.getInstance().initiatePhoneCall(displayName, number);
        } else {
            // Otherwise the phone dials directly; ACTION_CALL needs the CALL_PHONE permission, and
            // NEW_TASK lets the call screen start as its own task.
            Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    @Override
    public void onEventSelected(CalendarEventInfo event) {
        // Uses the same navigation as the calendar app, with no start location or color.
        CalendarActivity.startNavigation(event.getAddress(), event.getBeginTime(), event.getDuration(), null, null,
                event.getLatitude(), event.getLongitude());
    }

    @Override
    public void trackScreen(String screenName) {
        Log.d(TAG, "Screen shown: " + screenName);
    }

    /**
     * Returns to the first screen.
     */
    @Override
    public void clearSearch() {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, leaving the fragment placed
        // in onCreate.
        getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    @Override
    public void showPermissionDialog(String message, DialogFactory.OnButtonClickListener confirmListener) {
        FocusAwareDialog dialog = DialogFactory.newTitledMessageDialog(this, AppResources.style.dialog)
                .setMessage(message)
                .addButton(0, getString(R.string.dialog_cancel), new DialogFactory.OnButtonClickListener() {
                    @Override
                    public void onClick(FocusAwareDialog dialog, int id) {
                        // Cancel only dismisses; confirming is left to the given listener.
                        dismissDialog(dialog);
                    }
                }, true)
                .addButton(1, getString(R.string.dialog_accept), confirmListener, false)
                .create();
        showDialog(dialog);
    }

    /**
     * Closes the dialog and asks for the call log permission on the phone.
     */
    @Override
    public void onPermissionConfirmed(FocusAwareDialog dialog) {
        dismissDialog(dialog);
        // Request code 1 identifies this request in the permission result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG}, 1);
    }

    @Override
    protected void updateLayout() {
        // The screens fill the whole car screen; nothing to adjust.
    }

    @Override
    protected void onOrientationChanged(boolean isLandscape) {
        // The screens fill the whole car screen in both orientations.
    }

    @Override
    protected View getContentView() {
        // The fragment container is the view the base class gets as content.
        return findViewById(R.id.fragment_container);
    }

    @Override
    public void onFocusEntered(boolean listHasFocus) {
        // Focus goes to whichever fragment is currently in the container, if it is a BaseFragment.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        if (fragment instanceof BaseFragment) {
            ((BaseFragment) fragment).restoreFocus(listHasFocus);
        }
    }

    @Override
    public void onFocusLeft(boolean shouldStayAttachedToWindow) {
        Log.d(TAG, "Focus left, staying attached: " + shouldStayAttachedToWindow);
    }

    /**
     * The BACK key goes to the shown screen.
     */
    @Override
    protected boolean onKeyPressed(int keyCode) {
        // Returning false leaves every key, BACK included, unconsumed by the activity.
        return false;
    }
}
