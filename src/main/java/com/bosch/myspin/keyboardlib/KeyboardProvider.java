/*
 * Lists the keyboards by building one Keyboard per short id each time getKeyboards is called. A
 * Keyboard is a value object whose identity is its full id string.
 */
package com.bosch.myspin.keyboardlib;

import java.util.ArrayList;
import java.util.List;

/**
 * The keyboards the MySpinService can show on the head unit.
 */
public final class KeyboardProvider {

    /**
     * The order here is the order getKeyboards returns them in.
     */
    private static final String[] KEYBOARD_IDS = {"en", "de", "es", "fr", "nl", "pt", "ru", "ko", "ar", "ja", "pinyin"};

    private KeyboardProvider() {
    }

    /**
     * @return the available keyboards
     */
    public static Iterable<Keyboard> getKeyboards() {
        final List<Keyboard> keyboards = new ArrayList<Keyboard>();
        for (String id : KEYBOARD_IDS) {
            // Each short id is prefixed, for example "de" becomes "com.bosch.myspin.keyboard.de".
            keyboards.add(new Keyboard("com.bosch.myspin.keyboard." + id));
        }
        return keyboards;
    }

    /**
     * A keyboard of the MySpinService.
     */
    public static final class Keyboard {

        private final String id;

        Keyboard(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        @Override
        public boolean equals(Object o) {
            // Two keyboards are equal when their ids match, so separate calls to getKeyboards give
            // keyboards that compare equal.
            return o instanceof Keyboard && id.equals(((Keyboard) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }
    }
}
