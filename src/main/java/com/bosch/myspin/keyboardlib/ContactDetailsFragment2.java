/*
 * Abstract fragment base that looks up one contact by id and shows its details through a
 * ContactDataAdapter in a scrollable list. It turns row clicks into actions. onAttach must run
 * first so the hosting context becomes the callback. showContact then stores the formatted display
 * name as the title, and stores the adapter that onItemClick reads later. Clicks on phone rows
 * pass the title and the row text to the callback, and clicks on appointment rows start navigation
 * to the event's address and coordinates.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Fragment;
import android.content.Context;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.widget.AdapterView;

import com.bosch.myspin.connectedcommon.scroll.MySpinScrollableListView;
import com.bosch.myspin.connectedcommon.scroll.ScrollBar;
import com.bosch.myspin.virtualapps.calendar.CalendarActivity;

/**
 * Abstract parent class for fragments displaying contact details.
 */
public abstract class ContactDetailsFragment2 extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Set from the hosting context in onAttach; used to report a chosen number or a missing
     * contact.
     */
    protected ContactsFragmentActionCallback callback;
    protected MySpinScrollableListView listView;
    /**
     * Formatted display name stored by showContact; phone-row clicks do nothing while it is null.
     */
    private String title;
    /**
     * Kept so onItemClick can fetch the clicked appointment item by its position.
     */
    private ContactDataAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // If the context does not implement the interface, only an error is logged and callback
        // keeps its previous value.
        if (context instanceof ContactsFragmentActionCallback) {
            callback = (ContactsFragmentActionCallback) context;
        } else {
            Log.e("MySpin:ContactDetails", context.toString()
                    + " must implement ContactsFragmentActionCallback");
        }
    }

    /**
     * Invoked with the ID of the currently selected contact, and sets up a view with his contact details.
     *
     * @param contactFragment  The root view containing this details view.
     * @param contactId        the Id of the contact to show in this fragment.
     * @param showAppointments Flag indicating, whether the appointments of this contact
     *                         should be added after the other entries.
     */
    protected void showContact(View contactFragment, int contactId, boolean showAppointments) {
        // The repository is asked for this one id; exactly one result means the contact was found,
        // and any other size, including an empty array, is treated as not found.
        SparseArray<ContactInfo> contacts = ContactRepository.getContactsById(new int[]{contactId}, getActivity());

        if (contacts.size() == 1) {
            ContactInfo contactInfo = contacts.get(contactId);
            // This title is the contact name later passed to the callback when a phone row is
            // clicked.
            setTitle(TextFormatter.getInstance().format(contactInfo.getDisplayName()));
            adapter = new ContactDataAdapter(getActivity(), contactInfo, showAppointments);

            listView = (MySpinScrollableListView) contactFragment.findViewById(AppResources.id.details_list);

            // This fragment is the click listener, so onItemClick receives the row views built by
            // the adapter, whose tags carry a ContactRow.
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(this);
            listView.requestFocus();

            ScrollBar bar = (ScrollBar) contactFragment.findViewById(AppResources.id.scroll_bar);
            bar.setMySpinScrollable(listView);
        } else {
            Log.v("MySpin:ContactDetails", "Contact with " + contactId + " unavailable");
            // A missing contact is reported to the host instead of setting up the list.
            callback.onContactNotFound();
        }
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        final ContactDataAdapter.ContactRow contactRow;
        // Only content rows get a ContactRow tag; the header row has none, so a click on it
        // returns without action.
        if (view.getTag() instanceof ContactDataAdapter.ContactRow) {
            contactRow = (ContactDataAdapter.ContactRow) view.getTag();
        } else {
            return;
        }
        // Modes follow ContactDataAdapter.getContactType: 4 phone number, 8 appointment, 16
        // address.
        switch (contactRow.getMode()) {
            case 4:
                if (title != null) {
                    // The number is the row text after per-line formatting, the same string shown
                    // as the row title.
                    final String number = contactRow.getFormattedText();
                    final String contactName = title;
                    callback.onContactSelected(contactName, number);
                }
                break;

            case 8:
                // The event is read from the adapter by position, because the row tag holds only
                // the text and mode.
                final ContactItem item = adapter.getItem(position);
                if (item != null) {
                    final CalendarEventInfo event = item.getEvent();
                    if (event != null) {
                        final String address = event.getAddress();
                        final String timeBegin = event.getBeginTime();
                        final String duration = event.getDuration();
                        // No start location or foreground color is given to the navigation
                        // request.
                        final String startLocation = null;
                        final String foregroundColor = null;
                        CalendarActivity.startNavigation(
                                address, timeBegin, duration, startLocation, foregroundColor,
                                event.getLatitude(), event.getLongitude());
                    }
                }
                break;

            case 16:
                // Address rows take no action; the adapter also reports them as not enabled.
                break;

            default:
                Log.e("MySpin:ContactDetails", "Item clicked, but wrong ContactDataAdapter mode.");
                break;
        }
    }
}
