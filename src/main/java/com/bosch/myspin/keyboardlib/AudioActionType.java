/*
 * Lists the actions of the audio focus state machine and maps two kinds of input onto them. An
 * app's request control maps to REQUEST or RELEASE. A head unit status maps to OPEN, CLOSE,
 * SUSPEND or REJECT. Inputs that have no mapping raise IllegalStateException instead of returning
 * a value.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Actions for state machine of Audio Focus API. Can be derived from
 * either control or an audio status state of {@link AudioFocusResponse}.
 *
 * @see AudioStatus
 */
public enum AudioActionType {
    /**
     * App requests a focus.
     */
    REQUEST,

    /**
     * App release/abandon a focus.
     */
    RELEASE,

    /**
     * Focus is granted by IVI for specific type of request.
     */
    OPEN,

    /**
     * Focus is suspended by IVI.
     */
    SUSPEND,

    /**
     * Focus is closed by IVI.
     */
    CLOSE,

    /**
     * Request is rejected by IVI.
     */
    REJECT;

    /**
     *
     * @param audioControl request control from another app.
     * @return an action in state machine.
     * @see AudioRequestType
     */
    public static AudioActionType fromAudioControl(AudioRequestType audioControl) {
        // Only Request and Release map to an action. Any other value, such as CurrentAudioType,
        // falls through to the exception.
        switch (audioControl) {
            case Request:
                return REQUEST;
            case Release:
                return RELEASE;
        }

        // Reached for any control other than Request or Release; a null control instead throws
        // NullPointerException at the switch.
        throw new IllegalStateException("Incorrect audio control");

    }

    /**
     *
     * @param audioStatus response state from IVI.
     * @return an action in state machine.
     * @see AudioStatus
     */
    public static AudioActionType fromAudioStatus(AudioStatus audioStatus) {
        // Each of the four statuses maps one to one. Any other status falls through to the
        // exception.
        switch (audioStatus) {
            case Open:
                return OPEN;
            case Close:
                return CLOSE;
            case Suspend:
                return SUSPEND;
            case Reject:
                return REJECT;
        }

        // AudioStatus.Undefined, which fromValue returns for unknown codes, ends up here, so an
        // unknown protocol status becomes an exception at this step rather than an action.
        throw new IllegalStateException("Incorrect audio status");

    }
}
