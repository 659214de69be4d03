/*
 * Only a holder for the Listener callback interface; the private constructor keeps the class from
 * being instantiated.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Tells the main menu that its items changed (e.g. a badge), so that it draws them again.
 */
public final class MenuUpdateNotifier {

    private MenuUpdateNotifier() {
    }

    /**
     * Receiver of the main menu updates.
     */
    public interface Listener {

        /**
         * The items of the main menu changed.
         */
        void onMenuUpdated();
    }
}
