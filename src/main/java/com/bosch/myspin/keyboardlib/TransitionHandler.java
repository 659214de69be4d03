/*
 * Turns two boolean inputs, app activity and inactivity, into begin and end events, and sends each
 * only when the matching flag really changes. The flag checks run under the object's lock, and the
 * abstract hooks are called while that lock is held. Subclasses send their messages in those hooks
 * and can report to the listener through notifyTransitionEvent.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Tells the client when the phone's screen content is in transition between two apps, and when
 * the phone shows nothing to the client (an inactive period). The subclasses send the messages of
 * their protocol version; a registered listener hears of every event after it was sent.
 */
public abstract class TransitionHandler {
    private static final MySpinLogger.LogCategory logTag = MySpinLogger.LogCategory.AppTransitions;

    /**
     * Events reported to the registered listener.
     */
    public enum TransitionEvent {
        TransitionBegins, TransitionEnds, InactiveBegins, InactiveEnds
    }

    /**
     * Sends a transition message of one protocol version to the client.
     */
    public interface TransitionSender<T> {
        void send(T data);
    }

    /**
     * Hears of the transition events.
     */
    public interface TransitionListener {
        void onTransitionEvent(TransitionEvent event);
    }

    private TransitionListener listener;
    /**
     * Both flags start false, so a first setAppActive(true) or setInactive(false) sends nothing.
     */
    private boolean inTransition;
    private boolean inactive;

    protected abstract void onTransitionBegins();

    protected abstract void onTransitionEnds();

    protected abstract void onInactiveBegins();

    protected abstract void onInactiveEnds();

    public synchronized void register(TransitionListener listener) {
        this.listener = listener;
    }

    /**
     * An app leaving the screen begins a transition; the next app being shown ends it. Repeated
     * calls with the same value send nothing.
     */
    public synchronized void setAppActive(boolean active) {
        // Sequence example: false begins a transition, a second false does nothing, true ends it,
        // and another true does nothing.
        if (active && inTransition) {
            inTransition = false;
            onTransitionEnds();
        } else if (!active && !inTransition) {
            inTransition = true;
            onTransitionBegins();
        }
    }

    /**
     * Begins or ends an inactive period. Repeated calls with the same value send nothing.
     */
    public synchronized void setInactive(boolean inactive) {
        if (inactive != this.inactive) {
            this.inactive = inactive;
            if (inactive) {
                onInactiveBegins();
            } else {
                onInactiveEnds();
            }
        }
    }

    protected void notifyTransitionEvent(TransitionEvent event) {
        MySpinLogger.logDebug(logTag, "TransitionHandler/notifyTransitionEvent: " + event);
        // The listener is read once into a local, so a register call between the null check and
        // the call cannot lead to calling null.
        TransitionListener current = listener;
        if (current != null) {
            current.onTransitionEvent(event);
        }
    }
}
