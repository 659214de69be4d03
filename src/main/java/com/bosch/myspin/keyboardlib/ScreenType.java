/*
 * Five head unit model constants; any model not listed maps to DEFAULT.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Head unit models with their own screen and frame rate handling; DEFAULT for all others.
 */
public enum ScreenType {
    NLI,
    MLA,
    NGI,
    PCV,
    DEFAULT
}
