/*
 * Top-level web app login page with one row per running app, showing icons and an info text, fed
 * by the view model's all-items LiveData. A tap on an app with several sessions opens a
 * WebAppLoginAppFragment for that app's id. A tap on any other app goes to the base class, which
 * logs in or asks before logging out.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.ResourceIds;

import java.util.List;

public class WebAppLoginFragment extends AbstractWebAppLoginFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            viewModel = ViewModelProviders.of(activity).get(WebAppLoginViewModel.class);
            viewModel.getAllItems().observe(this, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        listView.setDivider(ContextCompat.getDrawable(getContext(), ResourceIds.DrawableRes.list_divider));

        TextView infoText = (TextView) view.findViewById(ResourceIds.IdRes.info_text);
        infoText.setText(ResourceIds.StringRes.web_app_login_info);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object lvItem = listView.getAdapter().getItem(position);

        if (lvItem instanceof WebAppLoginItem) {
            WebAppLoginItem item = (WebAppLoginItem) lvItem;
            // The item's appId is the app's description, as set by the view model, and the sub
            // page matches apps against it again.
            String appId = item.getAppId();
            // Items with zero or one session go to the base class; with zero sessions the view
            // model only logs a warning.
            if (item.getApps().size() > 1) {
                // More than one login for this appId => show the list
                WebAppLoginAppFragment fragment = WebAppLoginAppFragment.newInstance(appId);
                // The sub page needs the same navigation host so it can close itself once it has
                // one row or none.
                fragment.setNavigationHost(navigationHost);
                navigationHost.showSubPage(fragment, true);
            } else {
                // Only one login for this appId => handle it directly
                super.onItemClick(parent, view, position, id);
            }
        }
    }

    @Override
    public void onChanged(List<WebAppLoginItem> appList) {
        // A null or empty list only clears the rows; the page stays open with its info text.
        adapter.clear();
        if (appList != null) {
            adapter.addAll(appList);
        }
        adapter.notifyDataSetChanged();

        // Runs after the adapter is refilled, so check marks line up with the new rows.
        updateCheckedItems();
    }

    @Override
    protected boolean isAllAppsPage() {
        return true;
    }
}
