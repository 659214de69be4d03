/*
 * Process-wide registry of home widgets, kept in a TreeMap keyed by each widget's position so they
 * are listed in ascending position order. Both methods lock the single instance.
 */
package com.bosch.myspin.homescreen.widget;

import com.bosch.myspin.keyboardlib.HomeWidget;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * Keeps the widgets of the home screen's widget page, one per position.
 */
public final class WidgetManager {

    private static final WidgetManager INSTANCE = new WidgetManager();

    private final TreeMap<Integer, HomeWidget> widgets = new TreeMap<>();

    private WidgetManager() {
    }

    public static WidgetManager getInstance() {
        return INSTANCE;
    }

    /**
     * Registers a widget at its position; a widget registered again for the same position
     * replaces the earlier one.
     */
    public synchronized void register(HomeWidget widget) {
        widgets.put(widget.getPosition(), widget);
    }

    /**
     * Returns the registered widgets, ordered by position.
     */
    public synchronized List<HomeWidget> getWidgets() {
        // Returns a fresh copy, so callers can iterate it without holding the lock. For example,
        // widgets registered at positions 2 then 0 come back as [0, 2].
        return new ArrayList<>(widgets.values());
    }
}
