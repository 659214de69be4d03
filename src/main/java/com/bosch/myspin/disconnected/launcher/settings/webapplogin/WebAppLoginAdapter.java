/*
 * Binds WebAppLoginItem rows into the WebAppLoginItemView inside each list item layout, reusing
 * recycled row views when given. Label and status text are wrapped for bidirectional text before
 * display, and one constructor flag decides whether rows show the item's icon.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.BidiFormatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.bosch.myspin.disconnected.ResourceIds;

/**
 * Custom adapter for the web app login.
 */
public class WebAppLoginAdapter extends ArrayAdapter<WebAppLoginItem> {
    /**
     * Set from the constructor's showIcon argument; it controls the icon view of each row.
     */
    private final boolean showCheckbox;

    /**
     * Default constructor.
     *
     * @param context  a context to be used
     * @param showIcon show the icon if <code>true</code>
     */
    WebAppLoginAdapter(@NonNull Context context,
                       boolean showIcon) {
        super(context, ResourceIds.LayoutRes.web_app_login_list_item);
        showCheckbox = showIcon;
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public View getView(int position,
                        @Nullable View convertView,
                        @NonNull ViewGroup parent) {
        Context context = parent.getContext();
        View view = convertView;

        if (view == null) {
            view = LayoutInflater.from(context).inflate(ResourceIds.LayoutRes.web_app_login_list_item, parent, false);
        }

        // A null item leaves the view as inflated or recycled, without binding.
        WebAppLoginItem item = getItem(position);

        if (item != null) {
            WebAppLoginItemView itemView = (WebAppLoginItemView) view.findViewById(ResourceIds.IdRes.login_item);

            BidiFormatter bidiFormatter = BidiFormatter.getInstance();

            itemView.setTitle(bidiFormatter.unicodeWrap(item.getLabel()));
            itemView.setStatus(item.getState(), bidiFormatter.unicodeWrap(item.getStatusText(context)));

            // The icon is only set when shown, but visibility is set on every bind, since a
            // recycled view may still carry the other setting.
            if (showCheckbox) {
                itemView.setIcon(item.getIcon());
            }
            itemView.setIconVisible(showCheckbox);
        }

        return view;
    }
}
