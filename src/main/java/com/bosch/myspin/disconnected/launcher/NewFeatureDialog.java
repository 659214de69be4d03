/*
 * Builds a one-off alert that lists the strings of the newFeatures array. As a side effect,
 * newInstance stores the installed versionCode in AppSettings, where a later start can compare
 * against it. hasNewFeatures lets a caller skip showing an empty dialog.
 */
package com.bosch.myspin.disconnected.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.bosch.myspin.disconnected.AppSettings;
import com.bosch.myspin.disconnected.R;
import com.bosch.myspin.disconnected.ResourceIds;

/**
 * "What's new" dialog: lists the new features of the installed version once after an update.
 */
public class NewFeatureDialog extends DialogFragment {

    /**
     * newInstance sets this field, but it is lost when the framework recreates the fragment
     * through its no-argument constructor. That is why onCreateDialog reloads the array when the
     * field is null.
     */
    private String[] features;

    /**
     * Creates the dialog and remembers the installed version, so the dialog is offered once per
     * version.
     */
    public static NewFeatureDialog newInstance(final Activity activity) {
        final NewFeatureDialog dialog = new NewFeatureDialog();
        dialog.features = activity.getResources().getStringArray(R.array.newFeatures);
        try {
            final int versionCode = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
            // The version is saved as soon as the dialog object is created, not when it is shown
            // or dismissed.
            AppSettings.getInstance(activity).setSavedVersionCode(versionCode);
        } catch (final PackageManager.NameNotFoundException e) {
            // the own package is always found
        }
        return dialog;
    }

    /**
     * @return true if the installed version has new features to show
     */
    public boolean hasNewFeatures() {
        return features != null && features.length > 0;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        if (features == null) {
            features = getResources().getStringArray(R.array.newFeatures);
        }
        // Each feature string becomes one line of the message. The positive button has no listener
        // and simply dismisses the dialog.
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.newFeaturesTitle)
                .setMessage(TextUtils.join("\n", features))
                .setPositiveButton(ResourceIds.StringRes.okButton, null)
                .create();
    }
}
