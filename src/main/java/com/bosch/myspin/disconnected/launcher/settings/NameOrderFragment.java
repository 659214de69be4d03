/*
 * Lets the user pick how contact names are ordered, with a two-row list where row 0 stands for
 * FIRSTNAME_LASTNAME and row 1 for LASTNAME_FIRSTNAME. onResume checks the row for the stored
 * order. A tap stores the new order in UiSettings, notifies the listener and then closes the sub
 * page.
 */
package com.bosch.myspin.disconnected.launcher.settings;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.myspinui.UiSettings;

import java.lang.ref.WeakReference;

public class NameOrderFragment extends LauncherBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * List View for the name order selection.
     */
    private ListView listView;
    /**
     * Must be set through setListener before a row is tapped, since onItemClick calls it without a
     * null check; AppSettingsFragment sets it before showing this page.
     */
    private SettingsListener listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentNameOrder, container, false);

        SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);

        listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setOnItemClickListener(this);
        listView.addFooterView(new View(getActivity()));

        // The row labels come from the same array AppSettingsFragment uses for its description, so
        // the array order must match the 0 and 1 mapping used here.
        String[] values = getResources().getStringArray(ResourceIds.ArrayRes.nameOrders);
        NameOrderAdapter adapter = new NameOrderAdapter(getContext(), values);
        listView.setAdapter(adapter);

        return rootView;
    }

    public void setListener(SettingsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume so the checked row follows the stored order even when it was changed
        // elsewhere.
        updateCheckedItem();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // Any index other than 0 maps to LASTNAME_FIRSTNAME.
        UiSettings.NameOrder nameOrder = (index == 0) ? UiSettings.NameOrder.FIRSTNAME_LASTNAME :
                UiSettings.NameOrder.LASTNAME_FIRSTNAME;
        UiSettings.setNameOrder(nameOrder, getActivity());
        // Notified after the order is stored, so the listener already reads the new value when it
        // rebuilds its list.
        listener.onNameOrderChanged();
        // closeSubPage is posted to the main looper so it runs after the current click handling
        // has returned, not inside it.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
                @Override
                public void run() {
                    navigationHost.closeSubPage();
                }
            }
        );
    }

    /**
     * Update checked item according to the stored name order.
     */
    private void updateCheckedItem() {
        UiSettings.NameOrder nameOrder = UiSettings.getNameOrder(getActivity());
        final int selectedItem = nameOrder.equals(UiSettings.NameOrder.FIRSTNAME_LASTNAME) ? 0 : 1;
        listView.setItemChecked(selectedItem, true);
    }

    /**
     * ArrayAdapter for the name order selection.
     */
    private static class NameOrderAdapter extends ArrayAdapter<String> {
        /**
         * Held weakly so the adapter does not keep the context alive; getView expects it to still
         * be there when it inflates a row.
         */
        private final WeakReference<Context> contextRef;

        private NameOrderAdapter(Context context, String[] values) {
            super(context, ResourceIds.LayoutRes.checkableListItem, values);
            contextRef = new WeakReference<>(context);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) contextRef.get()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(ResourceIds.LayoutRes.checkableListItem, parent, false);
            }

            final TextView textView = (TextView) convertView.findViewById(ResourceIds.IdRes.itemText);

            String item = getItem(position);
            textView.setText(item);

            return convertView;
        }
    }
}
