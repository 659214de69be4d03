/*
 * Shows a help page with a Bluetooth section and a Wi-Fi section that collapse and expand, plus a
 * stack of child sub-pages shown on top. The settings links and buttons open the system Bluetooth
 * settings, the back button resets connectivity, and the sub-page header routes its actions to
 * onSubPageAction. The pageOpen flag is set when the information page opens and cleared when the
 * child back stack empties; a lost service connection resets connectivity only while that flag is
 * clear. While resumed, any connectivity state other than the three Bluetooth failures marks the
 * device paired, stops listening and switches to the disconnected page.
 */
package com.bosch.myspin.keyboardlib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds;
import com.bosch.myspin.disconnected.launcher.common.NavigationHost;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.wlan.ConnectivityState;

import java.util.Objects;

/**
 * The fragment shows the pairing help information. It allows navigating into the
 * child fragments and returns back to the pairing page, using the {@link com.bosch.myspin.disconnected.launcher.common.LauncherCallbacks} listener interface.
 */
public class HelpFragment extends WlanConnectivityFragment implements View.OnClickListener,
	NavigationHost {

    /**
     * True from opening the information sub-page until the last child entry is popped; it
     * suppresses the reset in onServiceDisconnected.
     */
    private boolean pageOpen;
    /**
     * Headers, arrows and sections are kept so that onClick can compare clicked views and
     * toggleSection can change visibility and rotation.
     */
    private View bluetoothHeader;
    private View wifiHeader;
    private ImageView bluetoothArrow;
    private ImageView wifiArrow;
    private View bluetoothSection;
    private View wifiSection;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
	super.onCreateView(inflater, container, savedInstanceState);

	// All views are wired in setupViews right after inflation.
	final View view = inflater.inflate(ResourceIds.LayoutRes.fragmentHelp, container, false);
	setupViews(view);
	return view;
    }

    /**
     * Setup the UI elements.
     */
    private void setupViews(View view) {
        TextView text = view.findViewById(ResourceIds.IdRes.headerTitle);
        text.setGravity(Gravity.CENTER);
 	text.setText(getString(ResourceIds.StringRes.helpTitle));

	((SubPageHeaderView)view.findViewById(ResourceIds.IdRes.subPageHeader)).setNavigationHost(this);
        view.findViewById(ResourceIds.IdRes.headerButton).setVisibility(View.INVISIBLE);

	// Both headers and both sections reuse the sectionTitle, sectionArrow and settings ids, so
	// each lookup is scoped to its own parent view.
	bluetoothHeader = view.findViewById(ResourceIds.IdRes.bluetoothHeader);
	bluetoothHeader.setOnClickListener(this);
	TextView bluetoothHeaderTextView = bluetoothHeader.findViewById(ResourceIds.IdRes.sectionTitle);
	bluetoothHeaderTextView.setText(getString(ResourceIds.StringRes.bluetoothHeaderText, getString(ResourceIds.StringRes.helpTargetName)));
	bluetoothArrow = bluetoothHeader.findViewById(ResourceIds.IdRes.sectionArrow);

	wifiSection = view.findViewById(ResourceIds.IdRes.wifiSection);

	TextView wifiSectionTextView = wifiSection.findViewById(ResourceIds.IdRes.sectionTitle);
	wifiSectionTextView.setText(getString(ResourceIds.StringRes.wifiSectionText, getString(ResourceIds.StringRes.helpTargetName)));
	// The Wi-Fi section's link and button share ids with the Bluetooth section's, so onClick sends
	// them to Bluetooth settings too.
	wifiSection.findViewById(ResourceIds.IdRes.settingsLink).setOnClickListener(this);
	wifiSection.findViewById(ResourceIds.IdRes.settingsButton).setOnClickListener(this);

	wifiHeader = view.findViewById(ResourceIds.IdRes.wifiHeader);
	wifiHeader.setOnClickListener(this);
	TextView wifiHeaderTextView = wifiHeader.findViewById(ResourceIds.IdRes.sectionTitle);
	wifiHeaderTextView.setText(getString(ResourceIds.StringRes.wifiHeaderText));
	wifiArrow = wifiHeader.findViewById(ResourceIds.IdRes.sectionArrow);

        bluetoothSection = view.findViewById(ResourceIds.IdRes.bluetoothSection);
        TextView bluetoothSectionTextView = bluetoothSection.findViewById(ResourceIds.IdRes.sectionTitle);
        // Custom help text replaces the layout's text only when the AppConfig flag is set; one
        // specific package name gets the launcher variant filled with the launcher and app names.
        if (AppConfig.getInstance().isCustomHelpTextEnabled()) {
	    if (!getActivity().getPackageName().equals("com.daimler.boschmyspinlauncherapp.android")) {
		bluetoothSectionTextView.setText(getString(ResourceIds.StringRes.bluetoothSectionText));
	    } else {
		bluetoothSectionTextView
			.setText(getString(ResourceIds.StringRes.bluetoothSectionLauncherText,
				getString(ResourceIds.StringRes.launcherName), getString(ResourceIds.StringRes.appName)));
	    }
        }
	bluetoothSection.findViewById(ResourceIds.IdRes.settingsLink).setOnClickListener(this);
	bluetoothSection.findViewById(ResourceIds.IdRes.settingsButton).setOnClickListener(this);


	TextView pageTextView = view.findViewById(ResourceIds.IdRes.pageText);
	pageTextView.setText(getString(ResourceIds.StringRes.helpPageText, getString(ResourceIds.StringRes.appName)));
	// The back button resets connectivity through the listener.
	view.findViewById(ResourceIds.IdRes.backButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
	// Ids are checked first; since the settings ids are shared, a link or button in either section
	// opens Bluetooth settings.
	if (v.getId() == ResourceIds.IdRes.backButton) {
	    listener.onConnectivityReset();
	} else if ((v.getId() == ResourceIds.IdRes.settingsLink) || (v.getId() == ResourceIds.IdRes.settingsButton)) {
	    if (getActivity() != null) {
		Intent intent = new Intent();
		intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
		// The settings activity is started with FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		getActivity().startActivity(intent);
	    }
	} else if(v.equals(bluetoothHeader)) {
	    toggleSection(bluetoothSection, wifiSection, bluetoothArrow, wifiArrow);
	} else if(v.equals(wifiHeader)) {
	    toggleSection(wifiSection, bluetoothSection, wifiArrow, bluetoothArrow);

	}
    }

    private void toggleSection(View toHideView, View toShowView, ImageView showArrow, ImageView hideArrow) {
	// Hides the first section and flips the second; for a Bluetooth header click with Wi-Fi
	// collapsed, the Bluetooth section goes GONE, Wi-Fi becomes VISIBLE, the Bluetooth arrow turns
	// 180 and the Wi-Fi arrow 0.
	toHideView.setVisibility(View.GONE);
	toShowView.setVisibility(toShowView.isShown() ? View.GONE : View.VISIBLE);

	showArrow.setRotation(toShowView.isShown() ? 180 : 0);
	hideArrow.setRotation(toHideView.isShown() ? 180 : 0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
	super.onServiceDisconnected(name);
	// The superclass has already unregistered and cleared the service; the reset is skipped while
	// a child page is open.
	if (!pageOpen) {
	    if (listener != null) {
		listener.onConnectivityReset();
	    }
	}
    }

    @Override
    protected void onConnectivityStateChanged(@NonNull final ConnectivityState state) {
	// Any state except the three Bluetooth failures counts as paired. The listener is removed so
	// that showDisconnectedPage fires once; the next onResume registers it again.
	if (isResumed() /* ignore callback if we're not in foreground */) {

	    switch (state) {
		case BT_DISCONNECTED:
		case BT_DISABLED:
		case BT_NOT_PAIRED:
		    break;
		default:

		    AppSettings.getInstance(getActivity()).setBluetoothPaired(true);

		    try {
			if (connectivityService != null) {
			    // Unregistering before navigating keeps further states from triggering
			    // showDisconnectedPage again.
			    connectivityService.unregisterConnectivityChangeListener(connectivityListener.asBinder());
			}
		    } catch (RemoteException e) {
			Log.e(TAG, "handleConnectivityState() - Can't remove listener: " + e);
		    }

		    listener.showDisconnectedPage();
	    }
	}
    }

    private void enterChildPage() {
        // Sets the flag first, then tells the listener a child page opened.
        pageOpen = true;
        listener.onChildPageOpened();
    }

    private void leaveChildPage() {
        // Clears the flag and tells the listener the child page closed.
        pageOpen = false;
        listener.onChildPageClosed();
    }

    public boolean handleBackPressed() {

	final FragmentManager childFragmentManager = getChildFragmentManager();
	// Back is consumed only while a child page is on the child back stack; otherwise the caller
	// handles it.
	if (childFragmentManager.getBackStackEntryCount() > 0) {
	    closeSubPage();
	    return true;
	}
	return false;
    }

    @Override
    public void showSubPage(Fragment fragment, boolean showAnimation) {
        FragmentTransaction ft = getChildFragmentManager().beginTransaction();
        if (showAnimation) {
	    // Animations follow the layout direction, and the same enter/exit pair is used for the
	    // pop.
	    final int layoutDirection = getResources().getConfiguration().getLayoutDirection();
	    if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
		ft.setCustomAnimations(ResourceIds.AnimRes.enterRtl, ResourceIds.AnimRes.exitRtl, ResourceIds.AnimRes.enterRtl, ResourceIds.AnimRes.exitRtl);
	    } else {
		ft.setCustomAnimations(ResourceIds.AnimRes.enterLtr, ResourceIds.AnimRes.exitLtr, ResourceIds.AnimRes.enterLtr, ResourceIds.AnimRes.exitLtr);
	    }
        }
        // The child is added, not replaced, so the help view stays underneath.
        ft.add(ResourceIds.IdRes.childContainer, fragment);
        // Each child gets a back stack entry; handleBackPressed and closeSubPage count these
        // entries.
        ft.addToBackStack("BACKSTACK");
        ft.commit();
    }

    @Override
    public void closeSubPage() {
        FragmentManager childFragmentManager = getChildFragmentManager();
        // popBackStackImmediate runs synchronously, so the count read next already reflects the
        // pop; leaving happens only when the last child is gone.
        childFragmentManager.popBackStackImmediate();
        if (childFragmentManager.getBackStackEntryCount() == 0) {
            leaveChildPage();
        }
    }

    @Override
    public void onSubPageAction(NavigationHost.SubPageAction action) {
	switch (action) {
	    case INFORMATION:
		// enterChildPage runs before the transaction, so pageOpen is already true while the
		// information page animates in.
		enterChildPage();
		InformationFragment information = new InformationFragment();
		information.setNavigationHost(this);
		showSubPage(information, true);
		break;
	    case EXPORT:
		// requireNonNull throws if the fragment is detached when export is chosen.
		final Context context = Objects.requireNonNull(getContext());
		final Intent emailIntent = PdfExportHelper.createExportIntent(
			context,
			context.getApplicationContext().getPackageName());
		// A null export intent, or no app to handle it, means nothing is started; the latter is
		// logged.
		if (emailIntent != null) {
		    if (emailIntent.resolveActivity(context.getPackageManager()) != null) {
			// The chooser is created with an empty title.
			startActivity(Intent.createChooser(emailIntent, ""));
		    } else {
			Log.w(TAG, "Could not export pdf. No compatible app installed.");
		    }
		}
		break;
	    default:
		// do nothing
		break;
	}
    }

    /**
     * Info callbacks from NavigationHost need no handling here.
     */
    @Override
    public void onInfoShown() {
    }

    @Override
    public void onInfoOpened() {
    }

    @Override
    public void onInfoClosed() {
    }
}
