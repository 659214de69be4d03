package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bosch.myspin.serversdk.SdkInfo;
import com.bosch.myspin.virtualapps.common.photo.InitialsDrawable;
import com.bosch.myspin.virtualapps.common.ui.ConstraintLayoutWithDisableState;

/**
 * Customized {@link ArrayAdapter} displaying the details of a given contact:<br />
 * a header with the contact photo (or the initials of the person) and the name,
 * followed by the entries of the contact.
 * Associated appointments can be displayed additionally.
 */
public class ContactDataAdapter extends ArrayAdapter<ContactItem> {
    private ContactInfo contactInfo;

    /**
     * Flag whether navigation feature is available in SDK.
     */
    private boolean navigationSupported;

    /**
     * Construct an adapter for displaying the given contact.
     *
     * @param context       Application context.
     * @param contactInfo   The contact information for the contact to display.
     * @param showAppointments Flag indicating, whether the appointments of this contact
     *                      should be added after the other entries.
     */
    public ContactDataAdapter(Context context, ContactInfo contactInfo, boolean showAppointments) {
        // The null item added next takes position 0 and is drawn as the header, because
        // getItemViewType treats position 0 that way. Entries follow in this order: phone numbers,
        // addresses, then appointments if requested.
        super(context, AppResources.layout.contact_detail_item);
        this.contactInfo = contactInfo;

        // Add a 'header' element for photo and name to be displayed:
        add(null);

        // Add the contact data elements to display:
        addAll(contactInfo.getPhoneNumbers());
        addAll(contactInfo.getAddresses());

        if (showAppointments) {
            addAll(contactInfo.getAppointments());
        }

        // Queried once here. isEnabled and getView rely on the result for appointment rows.
        loadNavigationCapability();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View view = convertView;

        final TextFormatter textFormatter = TextFormatter.getInstance();
        final float tileWidthPlusMargin = DisplayUtils.getTileSize();

        // Position 0 is the header (type 0) and every other row is type 1. With two view types, a
        // convertView only comes back for rows of its own type.
        if (getItemViewType(position) == 0) {
            // 'Header' information consisting of photo and name
            if (null == view) {
                // inflate the view with default LayoutParams
                view = LayoutInflater.from(getContext()).inflate(
                        AppResources.layout.contact_detail_header, parent, false);

                final int padding = getContext().getResources()
                        .getDimensionPixelSize(AppResources.dimen.header_padding);
                // The header is 1.5 tiles plus padding, so a 100 px tile with 8 px padding gives
                // 158 px. The height is set only on fresh inflation, and recycled headers keep it.
                final int headerHeight = (int) (tileWidthPlusMargin * 1.5) + padding;
                view.getLayoutParams().height = headerHeight;
            }

            ImageView avatar = (ImageView) view.findViewById(AppResources.id.avatar);
            final TextView headerTitle = (TextView) view.findViewById(AppResources.id.header_title);
            final TextView headerDescription = (TextView) view.findViewById(AppResources.id.header_description);

            final int initialColor = ContextCompat.getColor(getContext(), AppResources.color.initials_text);
            final int defaultColor = ContextCompat.getColor(getContext(), AppResources.color.initials_background);
            int textSize = getContext().getResources()
                    .getDimensionPixelSize(AppResources.dimen.initials_text_size);

            Drawable avatarDrawable = new InitialsDrawable.Builder()
                    .setNameAndPhoto(
                            contactInfo.getFirstName(),
                            contactInfo.getLastName(),
                            contactInfo.getPhoto(getContext()))
                    .setDefaultResId(AppResources.drawable.default_avatar)
                    .setTextStyle(defaultColor, initialColor, textSize)
                    .build(getContext());

            avatar.setImageDrawable(avatarDrawable);

            final double contactIconSize = 0.9;
            // The avatar is 90% of 1.5 tiles with a margin of 15% of a tile. A 100 px tile gives a
            // 135 px square with 15 px margins and no bottom margin.
            final int avatarWidth = (int) (tileWidthPlusMargin * 1.5 * contactIconSize);
            final int avatarPadding = (int) (tileWidthPlusMargin * 0.15);
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) avatar.getLayoutParams();
            layoutParams.height = avatarWidth;
            layoutParams.width = avatarWidth;
            layoutParams.setMargins(avatarPadding, avatarPadding, avatarPadding, 0);
            avatar.setMinimumWidth(avatarWidth);
            avatar.setMaxWidth(avatarWidth);

            headerTitle.setText(textFormatter.format(contactInfo.getDisplayName()));
            String title = textFormatter.format(contactInfo.getSubtitle());
            // Reset on every bind because views are recycled. The description is shown only when
            // the formatted subtitle has non-blank text.
            headerDescription.setVisibility(View.GONE);
            if (title != null && !title.trim().isEmpty()) {
                headerDescription.setText(title);
                headerDescription.setVisibility(View.VISIBLE);
            }

        } else if (getItemViewType(position) == 1) {
            // Item view for content
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        AppResources.layout.contact_detail_item, parent, false);
            }

            final ContactItem item = getItem(position);
            if (item != null) {
                int mode = getContactType(item);
                String rowTitle = "";
                String rowDescription = "";
                int rowAccessory = 0;
                int rowMaxLines = 1;

                // An unknown mode (-1) leaves the title and description empty and shows no
                // accessory.
                switch (mode) {
                    case 4:
                        rowTitle = item.getPhoneNumber();
                        rowDescription = item.getPhoneTypeLabel(getContext());
                        rowAccessory = item.getPhoneIcon();
                        break;

                    case 16:
                        rowTitle = item.getAddress();
                        rowDescription = item.getAddressLabel(getContext());
                        rowMaxLines = 2;
                        break;

                    case 8:
                        // For appointments:
                        CalendarEventInfo calendarEvent = item.getEvent();
                        rowTitle = calendarEvent.getTitle();
                        rowDescription = item.getEventDescription(getContext());
                        rowAccessory = item.getIcon();
                        // Appointments may wrap without limit. Addresses are capped at two lines
                        // and phone numbers at one.
                        rowMaxLines = Integer.MAX_VALUE;
                        break;

                    default:
                        break;
                }

                // ContactDetailsFragment2.onItemClick reads this tag to decide what a click does.
                ContactRow contactRow = new ContactRow(rowTitle, mode);
                view.setTag(contactRow);
                final TextView headerTitle = (TextView) view.findViewById(AppResources.id.row_title);
                headerTitle.setText(contactRow.getFormattedText());
                headerTitle.setMaxLines(rowMaxLines);
                final TextView headerDescription = (TextView) view.findViewById(AppResources.id.row_description);
                headerDescription.setText(rowDescription);
                // Phone rows are always active. Appointment rows are active only when navigation
                // is supported. This must stay in step with isEnabled.
                boolean enableAccessory = (mode == 8 && navigationSupported)
                        || mode == 4;
                ConstraintLayoutWithDisableState layout = (ConstraintLayoutWithDisableState) view;
                layout.setDisableState(!enableAccessory);
                headerTitle.setEnabled(enableAccessory);
                final ImageView accessory = (ImageView) view.findViewById(AppResources.id.row_accessory);
                // Without an accessory icon, the item's own icon is still set but fully
                // transparent.
                if (rowAccessory != 0) {
                    accessory.setAlpha(0.4F);
                    accessory.setImageDrawable(ContextCompat.getDrawable(getContext(), rowAccessory));
                } else {
                    accessory.setAlpha(0F);
                    accessory.setImageDrawable(ContextCompat.getDrawable(getContext(), item.getIcon()));
                }
                accessory.getLayoutParams().height = (int) DisplayUtils.getTileSize();

                view.setMinimumHeight((int) DisplayUtils.getTileSize());
            }
        }
        return view;
    }

    /**
     * Returns the mode of the entry: 4 for a phone number, 8 for an appointment, 16 for an address, -1 otherwise.
     */
    private int getContactType(final ContactItem item) {
        if (item.isPhoneNumber()) {
            return 4;
        }

        if (item.isEvent()) {
            return 8;
        }

        if (item.isAddress()) {
            return 16;
        }
        return -1;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * The null header at position 0 is never enabled. Address rows and unknown modes are never
     * enabled either.
     */
    @Override
    public boolean isEnabled(final int position) {
        final ContactItem item = getItem(position);
        if (item != null) {
            final int mode = getContactType(item);
            return mode == 4
                    || (mode == 8 && navigationSupported);
        } else {
            return false;
        }
    }

    @Override
    public int getItemViewType(int position) {
        return (position == 0) ? 0 /* .. for the profile picture item */ : 1 /* .. for the list items */;
    }

    @Override
    public int getViewTypeCount() {
        return 2; // Static amount of two Types (see getItemViewType()).
    }

    /**
     * The MAX_VALUE default makes a failed query count as unsupported. Only a capability value of
     * 0 enables navigation.
     */
    private void loadNavigationCapability() {
        int navigationCapabilities = Integer.MAX_VALUE;
        try {
            navigationCapabilities = SdkInfo.getInstance().getNavigationCapability();
        } catch (com.bosch.myspin.serversdk.SdkException e) {
            Log.e("MySpin:ContactDAdapter", "Could not get navigation capability from MySpinSdk!", e);
        }
        navigationSupported = navigationCapabilities == 0;
    }

    /**
     * Tag object of a detail row, storing the row text and the mode of the entry.
     */
    public static class ContactRow {

        private int mode;
        private String text;

        /**
         * Constructs an item row suitable for display within the details view.
         *
         * @param text the string for displaying (containing maybe \n for line breaks).
         * @param mode the mode of the entry (4, 8 or 16).
         */
        private ContactRow(String text, int mode) {
            this.text = text;
            this.mode = mode;
        }

        public int getMode() {
            return this.mode;
        }

        /**
         * Gets the text of the row with every line formatted.
         *
         * @return the formatted lines, joined by <code>\n</code>
         */
        public String getFormattedText() {
            final TextFormatter textFormatter = TextFormatter.getInstance();
            // Splits on \n or \r\n, formats each line and rejoins the lines with \n. A separator
            // is added only once the builder holds text, so leading lines that format to empty
            // leave no blank lines.
            final String[] lines = text.split("\\r?\\n");
            StringBuilder listEntryString = new StringBuilder();
            for (String line : lines) {
                String formattedLine = textFormatter.format(line);
                if (0 != listEntryString.length()) {
                    listEntryString.append("\n");
                }
                listEntryString.append(formattedLine);
            }
            return listEntryString.toString();
        }
    }
}
