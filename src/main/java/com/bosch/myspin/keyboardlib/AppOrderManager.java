package com.bosch.myspin.keyboardlib;

import android.content.Context;

import com.bosch.myspin.launcherlib.AppInfo;
import com.bosch.myspin.myspinui.UiSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Helper class that keeps information about the current apps preference ordering. It can handle ordering of apps.
 * It is supposed to keep an up-to-date list of all arranged apps and the logic of swapping and storing apps.
 */
public class AppOrderManager {
    /**
     * Mirror of orderedApps kept by updateAppList after every change; null elements stand for
     * empty slots.
     */
    private ArrayList<AppInfo> appList = new ArrayList<>();

    /**
     * Slot i holds the app shown at position i; slots may be null, and the whole array is null
     * when no app could be placed.
     */
    private AppInfo[] orderedApps;
    private Context context;

    /**
     * A null context is rejected here because setApps and saveApps both need it to read and write
     * UiSettings.
     */
    public AppOrderManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException();
        }
        this.context = context;
    }

    /**
     * A null list leaves the current order untouched; an empty list clears it. Apps found in the
     * saved preferences keep their saved index, and the rest fill the gaps from the front in input
     * order.
     */
    public void setApps(List<AppInfo> apps) {
        if (apps != null) {
            ArrayList<AppInfo> remainingApps = new ArrayList<>(); //apps which are not saved in UI settings
            List<AppInfo> preferredApps = UiSettings.getLauncherApps(context);
            AppInfo[] correctlyOrderedApps;
            final int lengthToCreate;
            // lengthToCreate = max(preferred size, apps size - 1), so the array (lengthToCreate +
            // 1) can hold every saved index and every app; e.g. 3 saved and 5 apps give a length
            // of 5.
            if (preferredApps.size() > apps.size() - 1) {
                lengthToCreate = preferredApps.size();
            } else {
                lengthToCreate = apps.size() - 1;
            }

            correctlyOrderedApps = new AppInfo[lengthToCreate + 1];

            int highestPlacedPlace = -1;// initially no app has been correctly placed
            for (AppInfo currApp : apps) {
                // Matching uses AppInfo.equals through indexOf; an app listed twice in the
                // preferences only ever gets its first index.
                int index = preferredApps.indexOf(currApp);
                if (index >= 0 && index < correctlyOrderedApps.length) {
                    //place new package metadata to corresponding position
                    if (index > highestPlacedPlace) {
                        highestPlacedPlace = index;
                    }
                    correctlyOrderedApps[index] = currApp; //place app to right place
                } else {
                    //this package is not in the saved preferences
                    remainingApps.add(currApp);
                }
            }

            // Fills free slots from index 0 upward, so unsaved apps can land between saved ones as
            // well as after them.
            if (remainingApps.size() != 0) { //to avoid some unnecessary work
                int appsLeftToBePlaced = remainingApps.size();
                for (int i = 0; i < correctlyOrderedApps.length; i++) {
                    //place all unplaced packages if there are any
                    if (correctlyOrderedApps[i] == null) {
                        //at this point the unplaced apps are the ones that should be placed
                        if (i > highestPlacedPlace) {
                            highestPlacedPlace = i;
                        }
                        // Starts again from appsLeftToBePlaced each time, so size - left picks the
                        // remaining apps in their input order (index 0, then 1, ...).
                        int arrayLengthSubstractor = appsLeftToBePlaced;
                        correctlyOrderedApps[i] = remainingApps.get(remainingApps.size() - arrayLengthSubstractor);
                        appsLeftToBePlaced--;
                        // Zero here means the app just placed was the last one left.
                        if (--arrayLengthSubstractor == 0) {
                            break; //no more apps stored to be placed
                        }
                    }
                }
            }

            // Only trailing empty slots are cut off; gaps inside remain null. E.g. saved [A, B, C]
            // and apps [C] give [null, null, C].
            if (highestPlacedPlace < lengthToCreate) {
                //there are empty slots in the array
                if (highestPlacedPlace >= 0) {
                    //there are actually some entries, take the subarray of those
                    AppInfo[] correctSize = new AppInfo[highestPlacedPlace + 1];
                    System.arraycopy(correctlyOrderedApps, 0, correctSize, 0, correctSize.length);
                    correctlyOrderedApps = correctSize;
                } else {
                    // Nothing was placed, which happens only for an empty input list; moveApp then
                    // throws until setApps is called with apps.
                    correctlyOrderedApps = null;
                }
            }
            orderedApps = correctlyOrderedApps;
            updateAppList(orderedApps);
        }
    }


    /**
     * Returns the live internal list, including null slots, not a copy.
     */
    public ArrayList<AppInfo> getAppList() {
        return appList;
    }

    /**
     * positionTo may lie past the end, which grows the array. The source slot must hold an app,
     * but the target may be empty.
     */
    public void moveApp(final int positionFrom, final int positionTo) {
        if (orderedApps == null) {
            throw new IllegalStateException("App not initialized with packages");
        }
        if (positionFrom < 0 || positionFrom >= orderedApps.length || positionTo < 0) {
            throw new IllegalArgumentException(
                    "Position parameters should not be negative or positionFrom not greater then the num of package positions.");
        }
        if (orderedApps[positionFrom] == null) {
            throw new IllegalArgumentException("Source position is not a valid package.");
        }
        if (positionFrom == positionTo) {
            return; //no need to do anything
        }
        //at this point all positions are valid
        swapApps(positionFrom, positionTo);
    }

    public void saveApps() {
        // getAppList never returns null here, so the saved list always includes any null slots.
        if (getAppList() == null) {
            return; //input sanity check
        }

        UiSettings.setLauncherApps(getAppList(), context);
    }

    //HELPER METHODS

    /**
     * Move app from a position to another.
     */
    private void swapApps(int positionFrom, int positionTo) {
        // Swaps the two slots, growing or shrinking the array so that the last slot is never left
        // empty after a move from the end.
        AppInfo tmp = orderedApps[positionFrom];

        if (positionTo < orderedApps.length) {
            //same length
            orderedApps[positionFrom] = orderedApps[positionTo];
            orderedApps[positionTo] = tmp;
            // Only a move out of the last slot can leave a trailing null. The loop below always
            // finds an app, because tmp now sits at positionTo.
            if (positionFrom == orderedApps.length - 1 && orderedApps[positionFrom] == null) {
                //last position became empty, shrink the array
                int highestNonNull = orderedApps.length - 1;
                for (int i = orderedApps.length - 1; i >= 0; i--) {
                    if (orderedApps[i] != null) {
                        highestNonNull = i;
                        break;
                    }
                }
                AppInfo[] shrunkenPackages = new AppInfo[highestNonNull + 1];
                System.arraycopy(orderedApps, 0, shrunkenPackages, 0, shrunkenPackages.length);
                orderedApps = shrunkenPackages;
            }
        } else {
            //a new package was placed to the last place
            AppInfo[] enlargedArray = new AppInfo[positionTo + 1];
            // The new array has length positionTo + 1; any slots between the old end and
            // positionTo stay null. E.g. length 3, move 1 -> 5 gives length 6 with slots 1, 3 and
            // 4 empty.
            System.arraycopy(orderedApps, 0, enlargedArray, 0, orderedApps.length);
            orderedApps = enlargedArray;
            //swap the item
            orderedApps[positionFrom] = null;
            orderedApps[positionTo] = tmp;
        }
        updateAppList(orderedApps);
    }

    /**
     * Converts Array to List.
     */
    private void updateAppList(final AppInfo[] packages) {
        // Cleared first, so a null array leaves the list empty.
        appList.clear();
        if (packages != null) {
            appList.ensureCapacity(packages.length);
            appList.addAll(Arrays.asList(packages));
        }
    }

}
