/*
 * Third setup page: a text and one button that turns on the app's keyboard through the launcher.
 * The button mirrors the keyboard status read from LauncherManager each time updateButton runs.
 * That happens when the view is built, after a click and when the wizard reports a region change.
 */
package com.bosch.myspin.disconnected.launcher.guide.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;

/**
 * Setup step three: the user turns on the app's keyboard for the vehicle.
 */
public class StepThreeFragment extends SetupPageFragment implements View.OnClickListener {

    private Button selectButton;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final LinearLayout page = createPage(R.string.setupKeyboardTitle, R.string.setupKeyboardText);
        selectButton = new Button(getContext());
        selectButton.setOnClickListener(this);
        page.addView(selectButton);
        updateButton();
        return page;
    }

    /**
     * The region changed: the keyboard may be available or not.
     */
    public void onRegionChanged() {
        updateButton();
    }

    /**
     * @return true if the keyboard is turned on
     */
    public boolean isKeyboardSelected() {
        return LauncherManager.getInstance().getLauncher().getKeyboardStatus() == LauncherService.AppStatus.ENABLED;
    }

    /**
     * Turns the keyboard on.
     */
    public void selectKeyboard() {
        LauncherManager.getInstance().getLauncher().enableKeyboard();
        updateButton();
    }

    @Override
    public void onClick(final View v) {
        selectKeyboard();
    }

    /**
     * Does nothing until onCreateView has made the button, so onRegionChanged may be called
     * earlier. The button is clickable only in USER_DISABLED. With ENABLED it is disabled and
     * reads setupKeyboardSelected; with any other status it is disabled and reads
     * setupKeyboardSelect.
     */
    private void updateButton() {
        if (selectButton == null) {
            return;
        }
        final LauncherService.AppStatus status = LauncherManager.getInstance().getLauncher().getKeyboardStatus();
        selectButton.setEnabled(status == LauncherService.AppStatus.USER_DISABLED);
        selectButton.setText(status == LauncherService.AppStatus.ENABLED
                ? R.string.setupKeyboardSelected : R.string.setupKeyboardSelect);
    }
}
