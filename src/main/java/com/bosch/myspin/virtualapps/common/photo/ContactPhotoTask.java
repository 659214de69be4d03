/*
 * Loads a contact's given name, family name and photo from the contacts provider on a background
 * thread, then shows them in an ImageView through an InitialsDrawable on the UI thread. The
 * constructor tags the view with the contact id, and applyPhoto draws only when the tag still
 * matches, so a view reused for another contact before loading finished keeps the newer content.
 * loadPhoto writes the name fields and applyPhoto reads them afterwards, an order that AsyncTask's
 * doInBackground-then-onPostExecute sequence provides.
 */
package com.bosch.myspin.virtualapps.common.photo;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import com.bosch.myspin.keyboardlib.AppResources;

import java.io.InputStream;
import java.lang.ref.WeakReference;

/**
 * Task which is used to load the photo of a contact.
 * The result is shown through an {@link InitialsDrawable}, which falls back
 * to the initials of the contact if no photo exists.
 */
public class ContactPhotoTask extends AsyncTask<Integer, Void, Bitmap> {

    /**
     * Held weakly so a pending task does not keep a discarded view alive; if the view has been
     * collected, the result is dropped.
     */
    private final WeakReference<ImageView> imageViewRef;
    private final Context context;
    private String firstName;
    private String lastName;
    private int contactId;

    public ContactPhotoTask(Context context, ImageView imageView, int id) {
        // A later task for the same view overwrites this tag, which marks this task's result as
        // stale.
        imageView.setTag(id);
        imageViewRef = new WeakReference<>(imageView);

        this.context = context;
        this.contactId = id;
        // These empty defaults remain when the id is negative or no name row is found, so the
        // drawable then falls back to its default image.
        firstName = "";
        lastName = "";
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        return loadPhoto(params);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        applyPhoto(bitmap);
    }

    protected Bitmap loadPhoto(Integer... params) {
        //A valid id is mandatory
        if(context != null && contactId >= 0) {
            //Load the given and family name
            String selection = ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.Data.CONTACT_ID + " = ?";
            String[] selection_parameters = new String[] {ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE, String.valueOf(contactId)};

            Cursor cursor = context.getContentResolver().query(ContactsContract.Data.CONTENT_URI, null, selection, selection_parameters, null);
            if(cursor != null) {
                // If several name rows exist, the last row read wins.
                while (cursor.moveToNext()) {
                    firstName = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
                    lastName = cursor.getString(
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
                }
                cursor.close();
            }
            //Load the Photo or return null
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
            // Yields null when the contact has no photo; the resulting null bitmap makes the
            // drawable show initials instead.
            InputStream inputStream = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(), photoUri);
            if(inputStream != null) {
                return BitmapFactory.decodeStream(inputStream);
            }
        }
        return null;
    }

    protected void applyPhoto(Bitmap bitmap) {
        ImageView view = imageViewRef.get();
        // Example: this task was built for id 5, but the view now carries tag 9 from a newer task,
        // so nothing is drawn.
        if(view != null && contactId == (Integer)view.getTag()) {
            int background = ContextCompat.getColor(context, AppResources.color.initialsBackground);
            int foreground = ContextCompat.getColor(context, AppResources.color.initialsText);
            int textSize = context.getResources().getDimensionPixelSize(AppResources.dimen.initialsTextSize);

            InitialsDrawable drawable = new InitialsDrawable.Builder()
                    .setNameAndPhoto(firstName, lastName, bitmap)
                    .setDefaultResId(AppResources.drawable.defaultContactPhoto)
                    .setTextStyle(background, foreground, textSize)
                    .build(context);

            view.setImageDrawable(drawable);
        }
    }
}
