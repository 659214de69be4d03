/*
 * Shows the information page: a header titled with the information string and a list of six
 * document titles, each opening in the document viewer when tapped. The page is built in
 * onCreateView, and taps come back to onItemClick through the list's click listener. The tapped
 * row's position picks the document name that is handed to ModalHtmlInternalLinkActivity.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.ModalHtmlInternalLinkActivity;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.disconnected.launcher.settings.SettingsAdapter;
import com.bosch.myspin.disconnected.launcher.settings.SettingsItem;

/**
 * Information page: the list of the app's documents; each opens in the document viewer.
 */
public class InformationFragment extends LauncherBaseFragment implements AdapterView.OnItemClickListener {

    /**
     * The documents in list order, as the document viewer names them.
     */
    private static final String[] DOCUMENTS = {"APP_DESCRIPTION", "TERMS_OF_USE", "DATA_PROTECTION_NOTICE",
            "LEGAL_NOTICE", "THIRD_PARTY_CONTENT", "FOSS_INFORMATION"};
    /**
     * Runs parallel to DOCUMENTS: the row at index i shows TITLES[i] and opens DOCUMENTS[i], so
     * both arrays must keep the same length and order.
     */
    private static final int[] TITLES = {ResourceIds.StringRes.appDescriptionTitle, ResourceIds.StringRes.termsOfUseTitle,
            ResourceIds.StringRes.dataProtectionTitle, ResourceIds.StringRes.legalNoticeTitle,
            ResourceIds.StringRes.thirdPartyContentTitle, ResourceIds.StringRes.fossInformationTitle};

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The page reuses the app settings layout and its list, and it is not attached here
        // because the fragment framework attaches the returned view.
        final View rootView = inflater.inflate(ResourceIds.LayoutRes.fragmentAppSettings, container, false);
        final SubPageHeaderView headerView = (SubPageHeaderView) rootView.findViewById(ResourceIds.IdRes.subPageHeader);
        headerView.setNavigationHost(navigationHost);
        headerView.setTitle(getString(R.string.informationTitle));
        final SettingsAdapter adapter = new SettingsAdapter(getActivity(), ResourceIds.LayoutRes.settingsListItem);
        for (final int title : TITLES) {
            // Each row has its title and an empty second text, so it only shows the document name.
            adapter.add(new SettingsItem.TextItem(getString(title), ""));
        }
        final ListView listView = (ListView) rootView.findViewById(ResourceIds.IdRes.settingsList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // Positions beyond the document list are ignored, so a list with extra rows would not
        // index past the array.
        if (position < DOCUMENTS.length) {
            final Intent intent = new Intent(getActivity(), ModalHtmlInternalLinkActivity.class);
            // The viewer picks the document from this extra, for example position 1 gives
            // "TERMS_OF_USE".
            intent.putExtra("INTERNAL_LINK_DIFFERENTIATOR", DOCUMENTS[position]);
            startActivity(intent);
        }
    }
}
