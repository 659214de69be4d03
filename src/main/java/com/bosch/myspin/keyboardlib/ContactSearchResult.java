/*
 * Names one picked entry of a contact, such as a favorite or a phone entry from ContactRepository.
 * Its type is derived from the value's class instead of being stored. getValue() returns the value
 * as text, which is also the form in which favorites are stored and matched.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An entry of a contact picked from a list: a phone number (type 1) or an appointment (type 2),
 * e.g. a favorite.
 */
public class ContactSearchResult {
    private final int contactId;
    private final String label;
    private final Object value;
    /**
     * Not set by the constructor; ContactRepository fills it after loading, and it stays null
     * otherwise.
     */
    private ContactInfo contact;

    /**
     * @param contactId the id of the contact
     * @param label     the label of the entry (e.g. the phone type)
     * @param value     the phone number, or the {@link CalendarEventInfo} of an appointment
     */
    public ContactSearchResult(int contactId, String label, Object value) {
        this.contactId = contactId;
        this.label = label;
        this.value = value;
    }

    public int getContactId() {
        return contactId;
    }

    public String getLabel() {
        return label;
    }

    /**
     * @return 2 for an appointment, 1 for a phone number.
     */
    public int getType() {
        // Any value that is not a CalendarEventInfo counts as a phone, including null.
        return value instanceof CalendarEventInfo ? 2 : 1;
    }

    /**
     * @return the phone number, or the text identifying the appointment.
     */
    public String getValue() {
        // For an appointment this is CalendarEventInfo's toString(), which is what favorites store
        // and later compare.
        return value != null ? value.toString() : null;
    }

    /**
     * @return the contact, once loaded by {@link ContactRepository}.
     */
    public ContactInfo getContact() {
        return contact;
    }

    void setContact(ContactInfo contact) {
        this.contact = contact;
    }
}
