/*
 * A single shared instance whose resume step takes the activity that ActivityTracker reports as
 * current and passes it to SdkInfo to be selected.
 */
package com.bosch.myspin.serversdk;

/**
 * The app's session with the head unit.
 */
public final class SdkSession {

    private static final SdkSession INSTANCE = new SdkSession();

    private SdkSession() {
    }

    public static SdkSession getInstance() {
        return INSTANCE;
    }

    /**
     * Resumes the session with the activity that is in front: it becomes the app's screen on the
     * head unit.
     */
    public void resume() {
        SdkInfo.getInstance().selectActivity(ActivityTracker.getInstance().getCurrentActivity());
    }
}
