/*
 * Finds the display name of the contact that owns a phone number, through the contacts provider's
 * phone-lookup filter. The number is URI-encoded and added to the filter URI. The first matching
 * row's name is returned, or null when nothing matches.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * Finds the contact of a phone number.
 */
public final class ContactLookup {

    private ContactLookup() {
    }

    /**
     * @return the name of the contact with the number, null if there is none.
     */
    public static String findContactName(Context context, String number) {
        // Encoding keeps characters such as '+' or '#' in the number from changing the URI's
        // structure.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = context.getContentResolver().query(uri,
                new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        // The resolver may give no cursor, for example when no provider answers; that is treated
        // like no match.
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first match is used when several contacts share the number; the finally
            // block closes the cursor on every path.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }
}
