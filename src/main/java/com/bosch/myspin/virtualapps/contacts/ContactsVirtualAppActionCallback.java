package com.bosch.myspin.virtualapps.contacts;

import android.support.v4.app.Fragment;

import com.bosch.myspin.keyboardlib.CalendarEventInfo;

/**
 * Actions of the contacts and dialer screens that their host activity carries out.
 */
public interface ContactsVirtualAppActionCallback {

    /**
     * Shows the screen on top of the current one.
     */
    void showFragment(Fragment fragment);

    /**
     * Closes the current screen.
     */
    void navigateBack();

    /**
     * Closes the current screen, or the app on its first screen.
     */
    void goBack();

    /**
     * Calls the number of an entry picked from a list.
     */
    void onEntrySelected(String name, String value);

    /**
     * Carries out an entry of a contact that is not a number, e.g. navigates to an appointment.
     */
    void onGroupEntrySelected(Object value);

    /**
     * Calls the number.
     */
    void onCallRequested(String name, String number);

    /**
     * Starts the navigation to the appointment.
     */
    void onEventSelected(CalendarEventInfo event);

    /**
     * Reports the shown screen for the usage statistics.
     */
    void trackScreen(String screenName);

    /**
     * Clears the search of the dialer.
     */
    void clearSearch();
}
