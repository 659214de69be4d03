package com.bosch.myspin.keyboardlib;

/**
 * Basic Voice control response handler.
 * It helps VoiceControl protocol.  It wraps messages from specific handlers into {@link #notifySessionStatus(int, int)} or
 * {@link #notifySupportInfo(int, int)} calls, which are passed on to the registered listener.
 */
abstract class AbstractVoiceControlResponseHandler implements KeyboardListener {
    static final MySpinLogger.LogCategory LOG_COMPONENT = MySpinLogger.LogCategory.VoiceControl;

    /**
     * Null until setPointerListener is called and again after onReset. Messages arriving in
     * between are dropped.
     */
    private PointerListener listener;

    void notifySessionStatus(int sState, int sConstraint) {
        // Read once into a local so the null check and the call use the same reference, even if
        // onReset runs between them.
        PointerListener listener = this.listener;
        if (listener != null) {
            listener.onScroll(sState, sConstraint);
        }
    }

    void notifySupportInfo(int supportState, int supportConstraint) {
        PointerListener listener = this.listener;
        if (listener != null) {
            listener.onZoom(supportState, supportConstraint);
        }
    }

    @Override
    public void setPointerListener(PointerListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReset() {
        this.listener = null;
    }
}
