/*
 * Builds the wizard's last page as a plain title and text from createPage, adding no controls or
 * logic of its own.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.R;

/**
 * Last page of the setup; its next button finishes the setup.
 */
public class FinishFragment extends SetupPageFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return createPage(R.string.setupFinishTitle, R.string.setupFinishText);
    }
}
