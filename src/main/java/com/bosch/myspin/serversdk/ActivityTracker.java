/*
 * Singleton, registered as application lifecycle callbacks, that keeps a weak reference to the
 * activity most recently started or resumed. It forgets that activity only when the same activity
 * stops. SdkInfo reads it to pick the activity for setActive and for the connected screen.
 * Registered activity classes call notifyActivityResumed, which resumes the SdkSession when the
 * activity in front is one of them.
 */
package com.bosch.myspin.serversdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

/**
 * Tracks the app's activity that is in front (registered by {@link SdkInfo#init(Application)}).
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    private static final ActivityTracker INSTANCE = new ActivityTracker();

    /**
     * Matched against the exact runtime class, so a subclass of a registered class does not count.
     */
    private final Set<Class<?>> registeredActivities = new HashSet<>();
    /**
     * Weak so that an activity held here can still be collected; get() then returns null.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);

    private ActivityTracker() {
    }

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    /**
     * Registers an activity class that reports its resume through
     * {@link #notifyActivityResumed()}.
     */
    public void registerActivity(Class<? extends Callback> activityClass) {
        registeredActivities.add(activityClass);
    }

    /**
     * Called by a registered activity when it is resumed: it becomes the app's screen on the head
     * unit.
     */
    public void notifyActivityResumed() {
        Activity activity = currentActivity.get();
        if (activity != null && registeredActivities.contains(activity.getClass())) {
            SdkSession.getInstance().resume();
        }
    }

    /**
     * Returns the activity in front, or null while none is started.
     */
    Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The activity counts as in front from its start, so that it is known while its onResume runs.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Only the current activity clears the field. When A opens B, B starts before A stops, so
        // A's stop leaves B in place.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Implemented by activities that register with {@link #registerActivity(Class)}.
     */
    public interface Callback {
    }
}
