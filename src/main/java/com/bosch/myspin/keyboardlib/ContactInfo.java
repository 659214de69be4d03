/*
 * Collects one address-book contact: its id, its display and structured names, company and
 * entries. ContactRepository builds it from the contacts provider. It calls setName, setSubtitle
 * and addItem while reading data rows. addItem sorts each entry into the phone, address or
 * appointment list by its kind. Readers then get the lists separately or merged by getItems().
 * getPhoto() reads the photo straight from the provider each time it is called.
 */
package com.bosch.myspin.keyboardlib;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A contact of the phone's address book with its phone numbers, addresses and appointments.
 */
public class ContactInfo {
    private final int id;
    private final String displayName;
    /**
     * Null until a structured-name row is loaded; both names null means getName() falls back to
     * displayName.
     */
    private String firstName;
    private String lastName;
    private String subtitle;
    /**
     * Filled only through addItem(); the getters hand out these same lists, not copies.
     */
    private final ArrayList<ContactItem> phoneNumbers = new ArrayList<>();
    private final ArrayList<ContactItem> addresses = new ArrayList<>();
    private final ArrayList<ContactItem> appointments = new ArrayList<>();

    public ContactInfo(int id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public int getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return "first last" when the contact has a structured name, else the display name.
     */
    public String getName() {
        // Only when both parts are missing does the display name win; one present part is enough
        // for the structured form.
        if (firstName == null && lastName == null) {
            return displayName;
        }
        // trim() drops the separator when one part is missing, e.g. first "Ann" and last null
        // gives "Ann ", trimmed to "Ann".
        return ((firstName != null ? firstName : "") + " " + (lastName != null ? lastName : "")).trim();
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    void setName(String firstName, String lastName) {
        // A later call replaces both parts, so if several name rows arrive, the last one wins.
        this.firstName = firstName;
        this.lastName = lastName;
    }

    /**
     * @return the company of the contact, null if none.
     */
    public String getSubtitle() {
        return subtitle;
    }

    void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public Collection<ContactItem> getPhoneNumbers() {
        return phoneNumbers;
    }

    public Collection<ContactItem> getAddresses() {
        return addresses;
    }

    public Collection<ContactItem> getAppointments() {
        return appointments;
    }

    /**
     * @return phone numbers, addresses and appointments in this order.
     */
    public Collection<ContactItem> getItems() {
        // Builds a new list each call, so changing it leaves the contact's own lists unchanged.
        ArrayList<ContactItem> items = new ArrayList<>(phoneNumbers);
        items.addAll(addresses);
        items.addAll(appointments);
        return items;
    }

    void addItem(ContactItem item) {
        // Anything neither phone nor address goes to appointments, so the three lists together
        // hold every item added.
        if (item.isPhoneNumber()) {
            phoneNumbers.add(item);
        } else if (item.isAddress()) {
            addresses.add(item);
        } else {
            appointments.add(item);
        }
    }

    /**
     * Loads the photo of the contact; null if it has none.
     */
    public Bitmap getPhoto(Context context) {
        // The content resolver returns null when the contact has no photo, which is passed on as
        // null.
        InputStream stream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id));
        if (stream == null) {
            return null;
        }
        try {
            // Can still return null if BitmapFactory cannot decode the bytes.
            return BitmapFactory.decodeStream(stream);
        } finally {
            // The stream is closed whether decoding succeeds or throws; a failing close is only
            // logged, so the decoded bitmap is still returned.
            try {
                stream.close();
            } catch (IOException e) {
                Log.w("MySpin:ContactInfo", "Could not close the photo stream", e);
            }
        }
    }
}
