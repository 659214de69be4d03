/*
 * Edits the free-text notes for the parked vehicle. onCreateView fills the text field from
 * AppSettings. Each resume focuses it and asks for the soft keyboard. Each pause hides the
 * keyboard, writes the text back to the settings and refreshes the vehicle notification. The
 * settings field is assigned only in onCreateView, so onPause needs the view to have been created.
 */
package com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.ResourceIds.IdRes;
import com.bosch.myspin.disconnected.ResourceIds.LayoutRes;
import com.bosch.myspin.disconnected.ResourceIds.StringRes;
import com.bosch.myspin.disconnected.launcher.common.LauncherBaseFragment;
import com.bosch.myspin.disconnected.launcher.common.SubPageHeaderView;
import com.bosch.myspin.disconnected.launcher.mainmenu.vehiclefinder.notification.VehicleNotifier;

/**
 * Fragment with a text field for notes about the vehicle.
 */
public class VehicleNotesFragment extends LauncherBaseFragment {
    private AppSettings settings;
    private EditText notesEdit;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // Not attached to the container here; the framework adds the returned view itself.
        View view = inflater.inflate(LayoutRes.vehicle_notes_fragment, container, false);
        notesEdit = (EditText) view.findViewById(IdRes.notes_edit);

        settings = AppSettings.getInstance(getActivity());
        String text = settings.getVehicleNotes();
        notesEdit.setText(text);

        SubPageHeaderView headerView = (SubPageHeaderView) view.findViewById(IdRes.sub_page_header);
        headerView.setTitle(getString(StringRes.vehicle_notes_title));
        // navigationHost comes from LauncherBaseFragment.
        headerView.setNavigationHost(navigationHost);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        hideKeyboard();
        String text = this.notesEdit.getText().toString();
        // Stored on every pause, also when unchanged; clearing the field stores an empty string.
        settings.setVehicleNotes(text);

        // Refreshes the notification after the save so it can reflect the new notes.
        VehicleNotifier.updateNotification(getContext(), true);
    }

    @Override
    public void onResume() {
        super.onResume();
        showKeyboard();
    }

    private void hideKeyboard() {
        Log.i("MySpin:VehicleNotesFrag", "Keyboard hidden!");
        // With no focused view there is no window token to hide the keyboard from.
        if (getActivity().getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
        }
    }

    private void showKeyboard() {
        Log.i("MySpin:VehicleNotesFrag", "Keyboard displayed!");
        // Posted so the focus request and keyboard call run after the field is attached;
        // SHOW_IMPLICIT is only a request the input method may ignore.
        notesEdit.post(new Runnable() {
            @Override
            public void run() {
                notesEdit.requestFocus();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(notesEdit, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }
}
