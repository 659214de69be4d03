/*
 * Builds the rows of a contact's detail screen: row 0 is a header with an avatar of photo or
 * initials, the formatted display name and an optional subtitle, and each later row is one of the
 * contact's items, copied once in the constructor. Binding turns each item into an Item, PairItem
 * or InfoItem, decides whether the row is enabled, and wires a click on an enabled row to the
 * listener with that object. Appointments are enabled only in select mode or when the SDK reports
 * navigation support, which is queried once and cached.
 */
package com.bosch.myspin.virtualapps.contacts.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.connectedcommon.scroll.adapter.ItemClickListener;
import com.bosch.myspin.keyboardlib.AppResources;
import com.bosch.myspin.keyboardlib.CalendarEventInfo;
import com.bosch.myspin.keyboardlib.CellCoordinates;
import com.bosch.myspin.keyboardlib.ContactInfo;
import com.bosch.myspin.keyboardlib.ContactItem;
import com.bosch.myspin.keyboardlib.TextFormatter;
import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.serversdk.SdkException;
import com.bosch.myspin.virtualapps.common.photo.InitialsDrawable;
import com.bosch.myspin.virtualapps.common.ui.ConstraintLayoutWithDisableState;

import java.util.ArrayList;

/**
 * Shows the details of a contact: a header with the photo (or initials) and the name, then the
 * phone numbers, the addresses and the appointments. Clicks on numbers and appointments go to the
 * listener.
 */
public class ContactDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * An entry of the contact.
     */
    public static class Item {
        /**
         * Shared by all kinds; for a PairItem it is the number alone, so a listener reading
         * getValue gets the same string as the second part of its data.
         */
        private final Object value;

        Item(Object value) {
            this.value = value;
        }

        /**
         * @return the number, the address or the {@link CalendarEventInfo}.
         */
        public Object getValue() {
            return value;
        }
    }

    /**
     * A phone number: its data holds the type label (first) and the number (second).
     */
    public static class PairItem extends Item {
        private final CellCoordinates<String, String> data;

        PairItem(String label, String number) {
            super(number);
            data = new CellCoordinates<>(label, number);
        }

        public CellCoordinates<String, String> getData() {
            return data;
        }
    }

    /**
     * An appointment.
     */
    public static class InfoItem extends Item {
        InfoItem(CalendarEventInfo info) {
            super(info);
        }

        /**
         * The cast holds because the only constructor stores a CalendarEventInfo as the value.
         */
        public CalendarEventInfo getInfo() {
            return (CalendarEventInfo) getValue();
        }
    }

    private final ItemClickListener<Item> listener;
    private final ContactInfo contact;
    private final boolean showActions;
    private final boolean selectMode;
    /**
     * Filled once from the contact in the constructor, so entries added to the contact's list
     * afterwards are not shown; row n shows entry n - 1.
     */
    private final ArrayList<ContactItem> entries = new ArrayList<>();
    /**
     * Null until the first appointment row is bound; after that it holds the cached answer of
     * isNavigationSupported.
     */
    private Boolean navigationSupported;

    /**
     * @param listener    told of clicks on numbers and appointments
     * @param contact     the contact shown
     * @param showActions true to show the call and navigation icons of the rows
     * @param selectMode  true to pick entries (appointments are enabled without navigation)
     */
    public ContactDetailsAdapter(ItemClickListener<Item> listener, ContactInfo contact, boolean showActions,
            boolean selectMode) {
        this.listener = listener;
        this.contact = contact;
        this.showActions = showActions;
        this.selectMode = selectMode;
        entries.addAll(contact.getItems());
    }

    @Override
    public int getItemCount() {
        // One more than the entries for the header, so a contact with no items still shows its
        // header row.
        return entries.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // View type 0 inflates the header layout, any other type the row layout.
        int layout = viewType == 0 ? AppResources.layout.contact_detail_header : AppResources.layout.contact_detail_item;
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        TextFormatter formatter = TextFormatter.getInstance();
        if (position == 0) {
            ImageView avatar = (ImageView) holder.itemView.findViewById(AppResources.id.avatar);
            avatar.setImageDrawable(new InitialsDrawable.Builder()
                    .setNameAndPhoto(contact.getFirstName(), contact.getLastName(), contact.getPhoto(context))
                    .setDefaultResId(AppResources.drawable.default_avatar)
                    .setTextStyle(ContextCompat.getColor(context, AppResources.color.initials_background),
                            ContextCompat.getColor(context, AppResources.color.initials_text),
                            context.getResources().getDimensionPixelSize(AppResources.dimen.initials_text_size))
                    .build(context));
            ((TextView) holder.itemView.findViewById(AppResources.id.header_title))
                    .setText(formatter.format(contact.getDisplayName()));
            TextView description = (TextView) holder.itemView.findViewById(AppResources.id.header_description);
            description.setText(contact.getSubtitle());
            // A null subtitle hides the line entirely, while an empty string keeps it visible.
            description.setVisibility(contact.getSubtitle() != null ? View.VISIBLE : View.GONE);
            return;
        }
        // Rows after the header are shifted by one: position 3 shows entries.get(2).
        final ContactItem entry = entries.get(position - 1);
        final Item item;
        String title;
        String subtitle;
        boolean enabled;
        if (entry.isPhoneNumber()) {
            item = new PairItem(entry.getPhoneTypeLabel(context), entry.getPhoneNumber());
            title = entry.getPhoneNumber();
            subtitle = entry.getPhoneTypeLabel(context);
            enabled = true;
        } else if (entry.isEvent()) {
            item = new InfoItem(entry.getEvent());
            title = entry.getEvent().getTitle();
            subtitle = entry.getEventDescription(context);
            // In select mode an appointment is picked rather than navigated to, so it does not
            // depend on the SDK's navigation capability.
            enabled = selectMode || isNavigationSupported();
        } else {
            item = new Item(entry.getValue());
            title = entry.getAddress();
            subtitle = entry.getAddressLabel(context);
            // Any other entry, such as an address, is shown but never clickable.
            enabled = false;
        }
        ((TextView) holder.itemView.findViewById(AppResources.id.row_title)).setText(formatter.format(title));
        ((TextView) holder.itemView.findViewById(AppResources.id.row_description)).setText(subtitle);
        ImageView accessory = (ImageView) holder.itemView.findViewById(AppResources.id.row_accessory);
        accessory.setImageResource(entry.getIcon());
        // INVISIBLE rather than GONE keeps the icon's space, so disabled rows line up with enabled
        // ones.
        accessory.setVisibility(showActions && enabled ? View.VISIBLE : View.INVISIBLE);
        ((ConstraintLayoutWithDisableState) holder.itemView).setDisableState(!enabled);
        holder.itemView.setEnabled(enabled);
        // A disabled row gets a null listener so that a recycled view drops the click handler of
        // the row it showed before.
        holder.itemView.setOnClickListener(enabled ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemClicked(item);
            }
        } : null);
    }

    /**
     * Only a navigation capability of 0 enables the appointments; it is queried once.
     */
    private boolean isNavigationSupported() {
        // The result, including the one from a failed query, is cached for the adapter's lifetime,
        // so the SDK is asked at most once.
        if (navigationSupported == null) {
            // Stays at this value if the query throws, which makes the check false.
            int capability = Integer.MAX_VALUE;
            try {
                capability = SdkInfo.getInstance().getNavigationCapability();
            } catch (SdkException e) {
                Log.e("MySpin:ContactDetails", "Could not get navigation capability from MySpinSdk!", e);
            }
            navigationSupported = capability == 0;
        }
        return navigationSupported;
    }
}
