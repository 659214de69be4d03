/*
 * Shows the privacy HTML page and, when the config allows a keyboard toggle and the launcher
 * reports the keyboard as ENABLED or USER_DISABLED, adds a toggle row. onCreateView builds the
 * row, onResume matches the icon's activated state to the keyboard status, and onClick switches
 * the keyboard through the launcher and flips the icon with it.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;

/**
 * This fragment shows general privacy information.
 */
public class PrivacyFragment extends WebPageFragment implements View.OnClickListener{
    /**
     * Null unless the toggle row was built; onResume checks for this.
     */
    private ImageView toggleIcon;

    @Override
    public final void onAttach(Context context){
        super.onAttach(context);
        // Being final, this method cannot be changed by subclasses such as LegalNoticeFragment, so
        // they keep this privacy loader and change only the header. The loader is in place before
        // the base onCreateView calls loadContent.
        htmlLoader = new HtmlLoader(context, R.raw.privacy);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final LauncherService.AppStatus keyboardStatus = LauncherManager.getInstance().getLauncher().getKeyboardStatus();
        final boolean canDeactivateKeyboard = AppConfig.getInstance().isKeyboardToggleEnabled()
                && (keyboardStatus == LauncherService.AppStatus.ENABLED
                || keyboardStatus == LauncherService.AppStatus.USER_DISABLED);
        if (canDeactivateKeyboard) {
            ViewGroup vEnableDisableContainer = (ViewGroup) view.findViewById(R.id.toggle_container);
            vEnableDisableContainer.setVisibility(View.VISIBLE);
            // With attachToRoot true, inflate returns the container itself, so the whole container
            // receives the clicks.
            inflater.inflate(R.layout.toggle_item, vEnableDisableContainer, true)
                    .setOnClickListener(this);
            ((TextView) vEnableDisableContainer
                    .findViewById(R.id.toggle_label))
                    .setText(R.string.keyboard_toggle_label);
            toggleIcon = (ImageView) vEnableDisableContainer.findViewById(R.id.toggle_icon);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        final LauncherService.AppStatus keyboardStatus = LauncherManager.getInstance().getLauncher().getKeyboardStatus();
        if (null != toggleIcon) {
            // Only ENABLED counts as on; USER_DISABLED shows the icon as off.
            toggleIcon.setActivated(keyboardStatus == LauncherService.AppStatus.ENABLED);
        }
    }

    @Override
    protected void loadContent() {
        loadHtml("privacy", "Data privacy information not found!");
    }

    @Override
    protected void setupHeader() {
        headerView.setTitle(getString(R.string.privacy_title));
    }

    @Override
    public void onClick(View view) {
        // The icon's activated state stands for the current keyboard state. onClick is registered
        // only when the row exists, so toggleIcon is set whenever this runs.
        boolean enabled = toggleIcon.isActivated();
        if (enabled) {
            LauncherManager.getInstance().getLauncher().disableKeyboard();
        }else{
            LauncherManager.getInstance().getLauncher().enableKeyboard();
        }
        toggleIcon.setActivated(!enabled);
    }
}
