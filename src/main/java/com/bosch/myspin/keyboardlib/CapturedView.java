/*
 * Immutable pair of a root view and a flag marking it as an overlay.
 */
package com.bosch.myspin.keyboardlib;

import android.view.View;

/**
 * A root view that is drawn into the frames sent to the head unit. An overlay is drawn on top,
 * one to one in frame pixels.
 */
class CapturedView {
    private final View view;
    private final boolean overlay;

    CapturedView(View view, boolean overlay) {
        this.view = view;
        this.overlay = overlay;
    }

    View getView() {
        return view;
    }

    boolean isOverlay() {
        return overlay;
    }
}
