/*
 * Keeps an ordered list of wrapped root views, with the activity view at index 0 and dialog views
 * appended above it, and mirrors a list of draw listeners onto every view in it. Mutators and
 * listener changes run under the object's lock, while getTopView, getOverlay and getViews read the
 * copy-on-write list without it. For registered views, only attach and detach touch a view's tree
 * observer, so a view gets each stored listener when it joins and loses them when it leaves.
 */
package com.bosch.myspin.keyboardlib;

import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The root views shown on the head unit, in drawing order: the selected activity's window, then
 * the windows of the shown dialogs. Draw listeners are attached to every registered view.
 */
public class ViewRegistry {
    private final CopyOnWriteArrayList<CapturedView> views = new CopyOnWriteArrayList<>();
    private final List<ViewTreeObserver.OnDrawListener> drawListeners = new ArrayList<>();
    private CapturedView activityView;

    /**
     * Sets the window view of the selected activity, or null for none.
     */
    public synchronized void setActivityView(View view) {
        // Passing the current view again returns early, so its listeners are not attached twice.
        if (activityView != null && activityView.getView() == view) {
            return;
        }
        if (activityView != null) {
            detach(activityView);
            views.remove(activityView);
        }
        activityView = view != null ? new CapturedView(view, false) : null;
        if (activityView != null) {
            // The activity view always goes to index 0, below every dialog.
            views.add(0, activityView);
            attach(activityView);
        }
    }

    /**
     * Adds a dialog window view on top of the others.
     */
    public synchronized void addView(View view) {
        CapturedView capturedView = new CapturedView(view, false);
        views.add(capturedView);
        attach(capturedView);
    }

    public synchronized void removeView(View view) {
        // Removing while iterating works because the copy-on-write iterator walks a snapshot.
        // Every entry for the view is removed, but the activity view only changes through
        // setActivityView.
        for (CapturedView capturedView : views) {
            if (capturedView.getView() == view && capturedView != activityView) {
                detach(capturedView);
                views.remove(capturedView);
            }
        }
    }

    /**
     * Returns the topmost view that is not an overlay: it receives the touch input.
     */
    public View getTopView() {
        // Scans from the top; returns null when the list is empty or holds only overlays.
        for (int i = views.size() - 1; i >= 0; i--) {
            if (!views.get(i).isOverlay()) {
                return views.get(i).getView();
            }
        }
        return null;
    }

    Iterable<CapturedView> getViews() {
        return views;
    }

    /**
     * Returns the topmost overlay, or null.
     */
    CapturedView getOverlay() {
        for (int i = views.size() - 1; i >= 0; i--) {
            if (views.get(i).isOverlay()) {
                return views.get(i);
            }
        }
        return null;
    }

    synchronized void addOnDrawListener(ViewTreeObserver.OnDrawListener listener) {
        drawListeners.add(listener);
        // The listener goes onto the views present now, and attach adds it to views registered
        // later.
        for (CapturedView capturedView : views) {
            capturedView.getView().getViewTreeObserver().addOnDrawListener(listener);
        }
    }

    /**
     * Removes all draw listeners, e.g. those of a capturer that was stopped.
     */
    public synchronized void clearDrawListeners() {
        for (CapturedView capturedView : views) {
            detach(capturedView);
        }
        drawListeners.clear();
    }

    private void attach(CapturedView capturedView) {
        for (ViewTreeObserver.OnDrawListener listener : drawListeners) {
            capturedView.getView().getViewTreeObserver().addOnDrawListener(listener);
        }
    }

    private void detach(CapturedView capturedView) {
        for (ViewTreeObserver.OnDrawListener listener : drawListeners) {
            capturedView.getView().getViewTreeObserver().removeOnDrawListener(listener);
        }
    }
}
