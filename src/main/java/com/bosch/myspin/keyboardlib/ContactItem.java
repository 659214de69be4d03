/*
 * Wraps one entry of a contact, built by one of three factories that fix its kind. The value is a
 * String for phones and addresses, or a CalendarEventInfo for events. The typed getters check the
 * kind and return null on a mismatch. The label, icon and description methods turn the stored type
 * and custom label into display text through the Android contacts and date utilities.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

/**
 * One entry of a contact: a phone number, a postal address or an appointment.
 */
public class ContactItem {
    /**
     * Private tags for the three kinds; the is... methods compare against them, so kind never
     * changes after construction.
     */
    private static final int KIND_PHONE = 1;
    private static final int KIND_ADDRESS = 2;
    private static final int KIND_EVENT = 3;

    private final int kind;
    /**
     * Either a String or a CalendarEventInfo, depending on kind; the typed getters cast it only
     * after checking the kind.
     */
    private final Object value;
    /**
     * A ContactsContract type code for phones and addresses; events always get 0 with a null
     * label.
     */
    private final int type;
    private final String label;

    private ContactItem(int kind, Object value, int type, String label) {
        this.kind = kind;
        this.value = value;
        this.type = type;
        this.label = label;
    }

    /**
     * A phone number with its ContactsContract phone type and custom label.
     */
    public static ContactItem phone(String number, int type, String label) {
        return new ContactItem(KIND_PHONE, number, type, label);
    }

    /**
     * A postal address with its ContactsContract address type and custom label.
     */
    public static ContactItem address(String address, int type, String label) {
        return new ContactItem(KIND_ADDRESS, address, type, label);
    }

    public static ContactItem event(CalendarEventInfo event) {
        // Events have no type code or custom label, so the phone and address label methods do not
        // apply to them.
        return new ContactItem(KIND_EVENT, event, 0, null);
    }

    public boolean isPhoneNumber() {
        return kind == KIND_PHONE;
    }

    public boolean isAddress() {
        return kind == KIND_ADDRESS;
    }

    public boolean isEvent() {
        return kind == KIND_EVENT;
    }

    public String getPhoneNumber() {
        // The kind check makes the cast safe: an address or event returns null instead of throwing
        // ClassCastException.
        return isPhoneNumber() ? (String) value : null;
    }

    public String getPhoneTypeLabel(Context context) {
        // The platform turns the type code into its localized name, using the custom label when
        // the type calls for one.
        return ContactsContract.CommonDataKinds.Phone.getTypeLabel(context.getResources(), type, label).toString();
    }

    public int getPhoneIcon() {
        return AppResources.DrawableIds.virtualDialerIcon;
    }

    public String getAddress() {
        return isAddress() ? (String) value : null;
    }

    public String getAddressLabel(Context context) {
        return ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel(context.getResources(), type, label)
                .toString();
    }

    public CalendarEventInfo getEvent() {
        return isEvent() ? (CalendarEventInfo) value : null;
    }

    /**
     * @return the time of the appointment and its location, one per line.
     */
    public String getEventDescription(Context context) {
        CalendarEventInfo event = getEvent();
        // Phones and addresses have no event, so they describe as an empty string rather than
        // null.
        if (event == null) {
            return "";
        }
        // Both date and time are shown, formatted for the device locale.
        String time = DateUtils.formatDateTime(context, event.getBegin(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        // The location goes on a second line only when it is not null, e.g. "time\nlocation" or
        // just "time".
        return event.getAddress() != null ? time + "\n" + event.getAddress() : time;
    }

    /**
     * @return the icon of the entry's kind.
     */
    public int getIcon() {
        // Events are checked first; addresses get the maps icon and everything else, i.e. phones,
        // the dialer icon.
        if (isEvent()) {
            return AppResources.DrawableIds.virtualCalendarIcon;
        }
        return isAddress() ? AppResources.DrawableIds.virtualMapsIcon : AppResources.DrawableIds.virtualDialerIcon;
    }

    /**
     * @return the number, the address or the {@link CalendarEventInfo}.
     */
    public Object getValue() {
        // Untyped access used when matching favorites; ContactRepository compares its
        // String.valueOf form with the stored text.
        return value;
    }
}
