/*
 * Shows the app description page. It loads HTML from the app_description raw resource into the web
 * page layout, under a header with the app description title.
 */
package com.bosch.myspin.keyboardlib;

import android.app.Activity;

import com.bosch.myspin.disconnected.R;

/**
 * Fragment for showing more detailed information about this application.
 */
public class AppDescriptionFragment extends WebPageFragment {
    @Override
    public void onAttach(final Activity activity){
        super.onAttach(activity);
        // The loader has to exist before the base class's onCreateView calls loadContent. onAttach
        // runs before onCreateView in the fragment lifecycle, so creating it here meets that
        // order.
        htmlLoader = new HtmlLoader(getActivity(),
                R.raw.app_description);
    }

    @Override
    protected void loadContent() {
        loadHtml("app_description", "App description not found");
    }

    @Override
    protected void setupHeader() {
        headerView.setTitle(getString(R.string.app_description_title));
    }
}
