package com.bosch.myspin.launcherlib.internal.cloud.analytics;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Loader for the last saved crash event.
 */
public class LastCrashEventLoader {

    /**
     * Tries to get the latest {@link AnalyticsEvent} crash event. The method
     * {@code getLastCrashEvent} of {@code com.bosch.myspin.disconnected.crashreport.SharedPreferenceSender} is
     * called reflectively, so nothing fails when that class is not available.
     *
     * @param context the current application-context.
     * @return the last {@link AnalyticsEvent}, which was the latest crash-event or {@code null}, if the class or
     * method cannot be found or invoked.
     */
    public static AnalyticsEvent loadLastCrashEvent(final Context context) {
        try {
            final ClassLoader classLoader = context.getClassLoader();
            // Loaded by name through the context's class loader, so this library needs no
            // compile-time dependency on that class.
            final Class<?> aClass = classLoader.loadClass("com.bosch" +
                    ".myspin.disconnected.crashreport.SharedPreferenceSender");
            final Method aMethod = aClass.getMethod("getLastCrashEvent", Context.class);
            // The method is invoked as static with a null receiver. Exceptions thrown inside it
            // arrive as InvocationTargetException and yield null. A returned object of another
            // type throws ClassCastException, which is not caught here.
            return (AnalyticsEvent) aMethod.invoke(null, context);
        } catch (ClassNotFoundException e) {
            // do nothing - class `SharedPreferenceSender` is not available
        } catch (NoSuchMethodException e) {
            // do nothing - method `getLastCrashEvent` is not available
        } catch (InvocationTargetException e) {
            // do nothing - method `getLastCrashEvent` failed
        } catch (IllegalAccessException e) {
            // do nothing - method `getLastCrashEvent` is not accessible
        }

        //In any other case we return null
        return null;

    }

}
