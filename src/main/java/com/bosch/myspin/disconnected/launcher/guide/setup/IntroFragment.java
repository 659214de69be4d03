/*
 * Builds the wizard's first page, a title with explanatory text, entirely through the shared
 * createPage layout.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.myspin.disconnected.R;

/**
 * First page of the setup: what the setup does.
 */
public class IntroFragment extends SetupPageFragment {

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return createPage(R.string.setupIntroTitle, R.string.setupIntroText);
    }
}
