/*
 * Reads the phone's contacts and their calendar appointments, and keeps the favorites of the
 * contacts app. queryContacts gives a sorted list cursor of ids and names. getContactsById then
 * turns chosen ids into ContactInfo objects: one query loads names, a second loads phones,
 * addresses, names, companies and e-mails, and the e-mails lead to upcoming appointments.
 * Favorites are stored in the ProfileStore under PREF_FAVORITES as "id;type;label;value" strings.
 * loadFavorites checks them against freshly loaded contacts, so entries whose contact, number or
 * appointment is gone drop out.
 */
package com.bosch.myspin.keyboardlib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

import com.bosch.myspin.connectedcommon.scroll.adapter.ListGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * Access to the contacts of the phone (ContactsContract), their appointments (CalendarContract)
 * and the favorites of the contacts app, which are kept in the {@link ProfileStore}.
 */
public final class ContactRepository {
    /**
     * Key of the string set in the ProfileStore; each member is one serialize() result.
     */
    private static final String PREF_FAVORITES = "com.bosch.myspin.PREF_CONTACTS_FAVORITES";
    private static final String NAME = ContactsContract.Contacts.DISPLAY_NAME_PRIMARY;

    private ContactRepository() {
    }

    /**
     * The contacts of a list: a cursor with the contact id in column 0 and the name in column 1.
     */
    public static class ContactList {
        /**
         * May be null when the resolver returns no cursor; the caller owns it and must close it.
         */
        private final Cursor cursor;

        ContactList(Cursor cursor) {
            this.cursor = cursor;
        }

        public Cursor getCursor() {
            return cursor;
        }
    }

    /**
     * The contacts matching a search text.
     */
    public static class ContactQueryResult extends ContactList {
        ContactQueryResult(Cursor cursor) {
            super(cursor);
        }
    }

    /**
     * Loads the contacts sorted by name, see {@link #queryContacts}.
     */
    public static ContactList loadContacts(Context context, CharSequence filter, boolean phonesOnly, ListGroup group) {
        return queryContacts(context, filter, phonesOnly, group);
    }

    /**
     * Queries the contacts sorted by name.
     *
     * @param filter     text the name must contain, null for all
     * @param phonesOnly true for contacts with a phone number only
     * @param group      the group (initial) of the names, null for all
     */
    public static ContactQueryResult queryContacts(Context context, CharSequence filter, boolean phonesOnly,
            ListGroup group) {
        // Each condition is ANDed onto the selection and its argument is bound through '?', so
        // user text never becomes part of the SQL.
        StringBuilder selection = new StringBuilder();
        ArrayList<String> args = new ArrayList<>();
        // A filter that is only whitespace is ignored, and the kept text is trimmed, e.g. " ann "
        // matches names containing "ann" anywhere.
        if (filter != null && filter.toString().trim().length() > 0) {
            selection.append(NAME).append(" LIKE ?");
            args.add("%" + filter.toString().trim() + "%");
        }
        if (group != null) {
            // The group title is used as a prefix pattern, e.g. title "A" binds "A%", names
            // starting with "A".
            selection.append(selection.length() > 0 ? " AND " : "").append(NAME).append(" LIKE ?");
            args.add(group.getTitle() + "%");
        }
        if (phonesOnly) {
            selection.append(selection.length() > 0 ? " AND " : "")
                    .append(ContactsContract.Contacts.HAS_PHONE_NUMBER).append(" = 1");
        }
        // With all three options, e.g. filter "ann", group "A" and phonesOnly, the selection is
        // "name LIKE ? AND name LIKE ? AND has-phone = 1" with args {"%ann%", "A%"}; with none,
        // the selection is null and the args array is empty.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, NAME},
                selection.length() > 0 ? selection.toString() : null, args.toArray(new String[0]), NAME + " ASC");
        return new ContactQueryResult(cursor);
    }

    /**
     * Loads the contacts with the given ids, with their numbers, addresses and appointments.
     */
    public static SparseArray<ContactInfo> getContactsById(int[] ids, Context context) {
        SparseArray<ContactInfo> contacts = new SparseArray<>();
        // An empty id array returns at once, because "IN ()" would not be valid SQL.
        if (ids.length == 0) {
            return contacts;
        }
        StringBuilder in = new StringBuilder();
        String[] args = new String[ids.length];
        // Builds one placeholder per id, e.g. ids {7, 12} give "?,?" with args {"7", "12"}; the
        // same text and args are reused for the data query.
        for (int i = 0; i < ids.length; i++) {
            in.append(i == 0 ? "?" : ",?");
            args[i] = String.valueOf(ids[i]);
        }
        Cursor cursor = context.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, NAME},
                ContactsContract.Contacts._ID + " IN (" + in + ")", args, null);
        if (cursor == null) {
            return contacts;
        }
        try {
            while (cursor.moveToNext()) {
                // Ids missing from the provider simply get no entry, so callers must handle get()
                // returning null.
                contacts.put(cursor.getInt(0), new ContactInfo(cursor.getInt(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        // Only contacts that exist at this point receive data rows; rows for other ids are skipped
        // in loadData.
        loadData(context, contacts, in.toString(), args);
        return contacts;
    }

    private static void loadData(Context context, SparseArray<ContactInfo> contacts, String in, String[] args) {
        // DATA1 holds the value (number, address, company or e-mail), and DATA2 and DATA3 hold the
        // type and label, or the given and family names for structured-name rows.
        Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[]{ContactsContract.Data.CONTACT_ID, ContactsContract.Data.MIMETYPE,
                        ContactsContract.Data.DATA1, ContactsContract.Data.DATA2, ContactsContract.Data.DATA3},
                ContactsContract.Data.CONTACT_ID + " IN (" + in + ")", args, ContactsContract.Data._ID + " ASC");
        if (cursor == null) {
            return;
        }
        SparseArray<Set<String>> emails = new SparseArray<>();
        try {
            while (cursor.moveToNext()) {
                ContactInfo contact = contacts.get(cursor.getInt(0));
                String mimeType = cursor.getString(1);
                // Guards rows whose contact was not loaded and rows without a MIME type, which
                // switch could not take.
                if (contact == null || mimeType == null) {
                    continue;
                }
                switch (mimeType) {
                    case ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE:
                        contact.addItem(ContactItem.phone(cursor.getString(2), cursor.getInt(3), cursor.getString(4)));
                        break;
                    case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                        contact.addItem(ContactItem.address(cursor.getString(2), cursor.getInt(3), cursor.getString(4)));
                        break;
                    case ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE:
                        contact.setName(cursor.getString(3), cursor.getString(4));
                        break;
                    case ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE:
                        contact.setSubtitle(cursor.getString(2));
                        break;
                    case ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE:
                        // Duplicate addresses collapse in the set, so each address is queried only
                        // once.
                        if (emails.get(contact.getId()) == null) {
                            emails.put(contact.getId(), new HashSet<String>());
                        }
                        emails.get(contact.getId()).add(cursor.getString(2));
                        break;
                    default:
                        break;
                }
            }
        } finally {
            cursor.close();
        }
        // Without calendar permission no appointments are loaded, so contacts then carry only
        // phones and addresses.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            for (int i = 0; i < emails.size(); i++) {
                for (CalendarEventInfo event : loadAppointments(context, emails.valueAt(i))) {
                    // Every key in emails came from a loaded contact, so the get here is not null.
                    contacts.get(emails.keyAt(i)).addItem(ContactItem.event(event));
                }
            }
        }
    }

    /**
     * Loads the coming appointments that one of the e-mail addresses attends, sorted by begin.
     */
    private static ArrayList<CalendarEventInfo> loadAppointments(Context context, Set<String> emails) {
        ArrayList<CalendarEventInfo> events = new ArrayList<>();
        StringBuilder in = new StringBuilder();
        // Only the placeholder count is built here; the set's toArray supplies the values in the
        // same order.
        for (int i = 0; i < emails.size(); i++) {
            in.append(i == 0 ? "?" : ",?");
        }
        // A set, because one event can list several of the contact's addresses among its
        // attendees.
        Set<String> eventIds = new HashSet<>();
        Cursor cursor = context.getContentResolver().query(CalendarContract.Attendees.CONTENT_URI,
                new String[]{CalendarContract.Attendees.EVENT_ID},
                CalendarContract.Attendees.ATTENDEE_EMAIL + " IN (" + in + ")", emails.toArray(new String[0]), null);
        if (cursor == null) {
            return events;
        }
        try {
            while (cursor.moveToNext()) {
                eventIds.add(cursor.getString(0));
            }
        } finally {
            cursor.close();
        }
        // No attended events means no second query, which would otherwise have an empty "IN ()".
        if (eventIds.isEmpty()) {
            return events;
        }
        // The builder is reused for the event-id placeholders, which fill from args as it grows.
        in.setLength(0);
        ArrayList<String> args = new ArrayList<>();
        for (String eventId : eventIds) {
            in.append(args.isEmpty() ? "?" : ",?");
            args.add(eventId);
        }
        // The current time is the last argument, matching the final '?' of the DTEND condition;
        // events that have already ended are excluded.
        args.add(String.valueOf(System.currentTimeMillis()));
        cursor = context.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
                new String[]{CalendarContract.Events._ID, CalendarContract.Events.TITLE,
                        CalendarContract.Events.EVENT_LOCATION, CalendarContract.Events.DTSTART,
                        CalendarContract.Events.DTEND},
                CalendarContract.Events._ID + " IN (" + in + ") AND " + CalendarContract.Events.DTEND + " >= ?",
                args.toArray(new String[0]), CalendarContract.Events.DTSTART + " ASC");
        if (cursor == null) {
            return events;
        }
        try {
            while (cursor.moveToNext()) {
                events.add(new CalendarEventInfo(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getLong(3), cursor.getLong(4), 0, 0));
            }
        } finally {
            cursor.close();
        }
        return events;
    }

    /**
     * Loads the phone numbers of the contacts as entries, sorted by name.
     *
     * @param max the most entries returned, -1 for all
     */
    public static ArrayList<ContactSearchResult> getContacts(Context context, int max) {
        ArrayList<ContactSearchResult> results = new ArrayList<>();
        // Only contacts with a phone number are listed, in name order, with no filter or group.
        Cursor cursor = loadContacts(context, null, true, null).getCursor();
        if (cursor == null) {
            return results;
        }
        // The array is sized from the row count before the cursor is read, so every slot is filled
        // by the loop.
        int[] ids = new int[cursor.getCount()];
        try {
            for (int i = 0; cursor.moveToNext(); i++) {
                ids[i] = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }
        SparseArray<ContactInfo> contacts = getContactsById(ids, context);
        for (int id : ids) {
            ContactInfo contact = contacts.get(id);
            // A contact missing from the loaded map adds nothing instead of failing.
            for (ContactItem item : contact != null ? contact.getPhoneNumbers() : new ArrayList<ContactItem>()) {
                // The check comes before each add, so at most max entries return, e.g. max 2 with
                // a contact of three numbers keeps its first two; max 0 returns an empty list.
                if (max != -1 && results.size() >= max) {
                    return results;
                }
                ContactSearchResult result = new ContactSearchResult(id, item.getPhoneTypeLabel(context),
                        item.getPhoneNumber());
                result.setContact(contact);
                results.add(result);
            }
        }
        return results;
    }

    /**
     * Loads the favorites, sorted by the contacts' names; favorites whose contact, number or
     * appointment is gone are left out.
     *
     * @param max the most entries returned, -1 for all
     */
    public static ArrayList<ContactSearchResult> loadFavorites(Context context, int max) {
        ArrayList<String[]> stored = new ArrayList<>();
        for (String value : ProfileStore.getInstance(context).getStringSet(PREF_FAVORITES)) {
            // Limit 4 keeps any ';' inside the value in parts[3]; members with fewer fields are
            // skipped.
            String[] parts = value.split(";", 4);
            if (parts.length == 4) {
                stored.add(parts);
            }
        }
        int[] ids = new int[stored.size()];
        for (int i = 0; i < ids.length; i++) {
            // The id field comes from serialize(), where it is an int; a non-numeric id would make
            // parseInt throw NumberFormatException.
            ids[i] = Integer.parseInt(stored.get(i)[0]);
        }
        SparseArray<ContactInfo> contacts = getContactsById(ids, context);
        ArrayList<ContactSearchResult> results = new ArrayList<>();
        for (String[] parts : stored) {
            ContactInfo contact = contacts.get(Integer.parseInt(parts[0]));
            if (contact == null) {
                continue;
            }
            for (ContactItem item : contact.getItems()) {
                // The stored text must equal the item's value text, and type "2" must meet an
                // event (or any other type a non-event), so a phone never matches an appointment
                // with the same text.
                if (String.valueOf(item.getValue()).equals(parts[3])
                        && ("2".equals(parts[1]) == item.isEvent())) {
                    // The stored label is used, not the contact's current one; break keeps a
                    // single result per favorite.
                    ContactSearchResult result = new ContactSearchResult(contact.getId(), parts[2], item.getValue());
                    result.setContact(contact);
                    results.add(result);
                    break;
                }
            }
        }
        Collections.sort(results, new Comparator<ContactSearchResult>() {
            @Override
            public int compare(ContactSearchResult left, ContactSearchResult right) {
                // String.valueOf guards a null name, which is compared as the text "null"; the
                // comparison ignores case.
                return String.valueOf(left.getContact().getName()).compareToIgnoreCase(
                        String.valueOf(right.getContact().getName()));
            }
        });
        // Trimming happens after sorting, so the first max names alphabetically are kept; a copy
        // is made so the result does not depend on the full list.
        return max != -1 && results.size() > max ? new ArrayList<>(results.subList(0, max)) : results;
    }

    /**
     * Adds a phone number or an appointment of a contact to the favorites.
     */
    public static void addFavorite(Context context, ContactSearchResult favorite) {
        Set<String> favorites = ProfileStore.getInstance(context).getStringSet(PREF_FAVORITES);
        // Adding the same serialized string twice leaves one member, because the store holds a
        // set.
        favorites.add(serialize(favorite));
        ProfileStore.getInstance(context).putStringSet(PREF_FAVORITES, favorites);
    }

    /**
     * Removes a favorite.
     */
    public static void removeFavorite(Context context, ContactSearchResult favorite) {
        Set<String> favorites = ProfileStore.getInstance(context).getStringSet(PREF_FAVORITES);
        String key = serialize(favorite);
        // Iterates over a copy so members can be removed from favorites during the loop.
        for (String value : new ArrayList<>(favorites)) {
            String[] parts = value.split(";", 4);
            String[] keyParts = key.split(";", 4);
            // Id, type and value must match while the label is ignored, so a favorite is removed
            // even if it was stored with a different label.
            if (parts.length == 4 && parts[0].equals(keyParts[0]) && parts[1].equals(keyParts[1])
                    && parts[3].equals(keyParts[3])) {
                favorites.remove(value);
            }
        }
        ProfileStore.getInstance(context).putStringSet(PREF_FAVORITES, favorites);
    }

    private static String serialize(ContactSearchResult favorite) {
        // Replacing ';' keeps the label from adding fields; a null label is stored as an empty
        // field.
        String label = favorite.getLabel() != null ? favorite.getLabel().replace(";", ",") : "";
        // e.g. contact 5 with number "0711 123" and label "Work" gives "5;1;Work;0711 123"; the
        // value stays last so it may itself hold ';'.
        return favorite.getContactId() + ";" + favorite.getType() + ";" + label + ";" + favorite.getValue();
    }

    /**
     * Stores the picked entry of a contact as a favorite: the two-wheeler favorites pages' name
     * for {@link #addFavorite}.
     */
    public static void openContact(Context context, ContactSearchResult contact) {
        addFavorite(context, contact);
    }
}
