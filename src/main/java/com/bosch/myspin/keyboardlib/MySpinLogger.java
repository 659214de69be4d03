/*
 * Sends every message to android.util.Log at the level the method names, with a tag made of a
 * fixed prefix and the category's enum name. The short and long aliases all forward to one of four
 * core methods, one per level (debug, info, warning, error), so changing how a level is written
 * means changing only that core method. The class keeps no state and cannot be instantiated.
 */
package com.bosch.myspin.keyboardlib;

import android.util.Log;

/**
 * Logging facade of the launcher, the protocol service and the client side. Every message belongs
 * to a {@link LogCategory}, which becomes the Android log tag.
 */
public final class MySpinLogger {

    /**
     * Joined to the category name with no separator, so the Keyboard category logs under this
     * prefix followed directly by "Keyboard".
     */
    private static final String TAG_PREFIX = "mySPIN:";

    /**
     * The areas a log message can belong to.
     */
    public enum LogCategory {
        /**
         * The constant names appear verbatim in the tags, so renaming a constant changes the tag
         * that log filters must match.
         */
        ConnLifecycle, MySpinProtocol, AudioManagement, VoiceControl, AppTransitions, VehicleData,
        ScreenCapturing, SDKMain, OemData, NavigateTo, DeepHMIIntegration, Connection, VirtualDisplay,
        TouchInjection, MySpinService, MySpinProxy, Keyboard, Config, AnalyticsData, AppOverLockScreen,
        ConnectionDetector, UI
    }

    private MySpinLogger() {
    }

    /**
     * Builds the tag anew on each call; a null category throws NullPointerException from name().
     */
    private static String tag(LogCategory category) {
        return TAG_PREFIX + category.name();
    }

    public static void logDebug(LogCategory category, String message) {
        Log.d(tag(category), message);
    }

    public static void logDebug(LogCategory category, String message, Throwable t) {
        Log.d(tag(category), message, t);
    }

    public static void log(LogCategory category, String message) {
        // An alias that logs at debug level, like d and debug; it is not a separate level.
        logDebug(category, message);
    }

    public static void d(LogCategory category, String message) {
        logDebug(category, message);
    }

    public static void debug(LogCategory category, String message) {
        logDebug(category, message);
    }

    public static void logInfo(LogCategory category, String message) {
        Log.i(tag(category), message);
    }

    public static void i(LogCategory category, String message) {
        logInfo(category, message);
    }

    public static void info(LogCategory category, String message) {
        logInfo(category, message);
    }

    public static void logWarning(LogCategory category, String message) {
        Log.w(tag(category), message);
    }

    public static void logWarning(LogCategory category, String message, Throwable t) {
        Log.w(tag(category), message, t);
    }

    public static void w(LogCategory category, String message) {
        logWarning(category, message);
    }

    public static void w(LogCategory category, String message, Throwable t) {
        logWarning(category, message, t);
    }

    public static void warn(LogCategory category, String message) {
        logWarning(category, message);
    }

    public static void warn(LogCategory category, String message, Throwable t) {
        logWarning(category, message, t);
    }

    public static void warning(LogCategory category, String message) {
        // Unlike w and warn, this alias has no Throwable overload.
        logWarning(category, message);
    }

    public static void logError(LogCategory category, String message) {
        Log.e(tag(category), message);
    }

    public static void logError(LogCategory category, String message, Throwable t) {
        // Log.e appends the Throwable's stack trace to the message.
        Log.e(tag(category), message, t);
    }

    public static void e(LogCategory category, String message) {
        logError(category, message);
    }

    public static void e(LogCategory category, String message, Throwable t) {
        logError(category, message, t);
    }

    public static void error(LogCategory category, String message) {
        logError(category, message);
    }

    public static void error(LogCategory category, String message, Throwable t) {
        logError(category, message, t);
    }
}
