package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.keyboardlib.HfpStateQuery.HfpConnectionState;

/**
 * Each call returns a new handler with no listener. setPointerListener must be called before
 * anything is forwarded.
 */
public class VoiceControlResponseHandlerFactory {

    private final static MySpinLogger.LogCategory LOG_COMPONENT = MySpinLogger.LogCategory.VoiceControl;


    /**
     * Factory method to create a default response handler for VOICE CONTROL status & support exchange for VoiceControl.
     *
     * @return KeyboardListener default response handler
     */
    public static KeyboardListener createDefaultResponseHandler() {
        MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlResponseHandlerFactory/createDefaultResponseHandler");
        return new DefaultVoiceControlResponseHandler();
    }

    /**
     * Use this method to create a response handler for NGI VOICE CONTROL status & support exchange for VoiceControl.
     *
     * @return KeyboardListener response handler for Ngi
     */
    public static KeyboardListener createNgiResponseHandler() {
        MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlResponseHandlerFactory/createNgiResponseHandler");
        return new NgiVoiceControlResponseHandler();
    }

    /**
     * Factory method to create a hfp response handler for VOICE CONTROL status & support exchange for VoiceControl.
     * It creates a response handler for messages from HFP in VoiceControl protocol, which sends an
     * unavailable session status while the HFP connection is not connected.
     *
     * @return KeyboardListener response handler for Hfp
     */
    public static KeyboardListener createHfpResponseHandler(HfpConnectionState connectionState) {
        MySpinLogger.logDebug(LOG_COMPONENT, "VoiceControlResponseHandlerFactory/createHfpResponseHandler init with: " + connectionState);
        // The initial state decides whether session status passes through or is replaced by (0,
        // 1). A null state behaves as disconnected. Later changes arrive through
        // onConnectionStateChanged, since the handler is also an HfpConnectionListener.
        return new HfpVoiceControlResponseHandler(connectionState);
    }
}
