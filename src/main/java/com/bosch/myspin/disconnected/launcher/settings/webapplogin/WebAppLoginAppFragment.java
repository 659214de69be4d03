/*
 * Sub page listing the separate sessions of one app, identified by the appId that newInstance puts
 * into its arguments. It observes the shared view model's per-app list, whose rows are titled by
 * user id and have no icon. It closes itself once that list holds one entry or none.
 */
package com.bosch.myspin.disconnected.launcher.settings.webapplogin;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.ResourceIds;

import java.util.List;

public class WebAppLoginAppFragment extends AbstractWebAppLoginFragment {

    public static WebAppLoginAppFragment newInstance(String appId) {
        WebAppLoginAppFragment fragment = new WebAppLoginAppFragment();

        Bundle args = new Bundle();
        // Read back under the same key in onCreate; a fragment created without newInstance has no
        // appId and observes nothing.
        args.putString("AppID", appId);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        String appId = null;
        if (args != null) {
            appId = args.getString("AppID");
        }

        FragmentActivity activity = getActivity();
        if (activity != null && appId != null) {
            viewModel = ViewModelProviders.of(activity).get(WebAppLoginViewModel.class);
            // getAppItems reuses one LiveData per view model and only switches its appId, so this
            // call re-targets the data to this app.
            viewModel.getAppItems(appId).observe(this, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        // This page hides the info text that the all-apps page fills in.
        view.findViewById(ResourceIds.IdRes.info_text).setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onChanged(List<WebAppLoginItem> appList) {
        adapter.clear();
        if (appList != null) {
            // One session or none no longer needs its own page, so it closes with its rows left
            // empty; for example a reload that drops an app from two sessions to one closes the
            // page.
            if (appList.size() <= 1) {
                navigationHost.closeSubPage();
            } else {
                adapter.addAll(appList);
            }
        }
        adapter.notifyDataSetChanged();

        updateCheckedItems();
    }

    @Override
    protected boolean isAllAppsPage() {
        return false;
    }
}
