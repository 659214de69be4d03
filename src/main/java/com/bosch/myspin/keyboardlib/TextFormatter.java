/*
 * Wraps strings and char sequences for mixed text direction by delegating to the support library's
 * BidiFormatter for the default locale. The formatter keeps no fields, and one eagerly created
 * instance is shared. Both overloads return null for null and otherwise the wrapped copy.
 */
package com.bosch.myspin.keyboardlib;

import android.support.v4.text.BidiFormatter;

/**
 * Prepares texts for the car screen: wraps them so that right-to-left and left-to-right text
 * shows in the right order within the surrounding layout.
 */
public final class TextFormatter {

    private static final TextFormatter INSTANCE = new TextFormatter();

    private TextFormatter() {
    }

    public static TextFormatter getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the text wrapped for display; null stays null.
     */
    public String format(String text) {
        return text == null ? null : BidiFormatter.getInstance().unicodeWrap(text);
    }

    /**
     * Returns the text wrapped for display, keeping its spans; null stays null.
     */
    public CharSequence format(CharSequence text) {
        return text == null ? null : BidiFormatter.getInstance().unicodeWrap(text);
    }
}
