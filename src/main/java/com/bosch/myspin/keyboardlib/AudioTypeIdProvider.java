package com.bosch.myspin.keyboardlib;

/**
 * Wraps audio type and its id. Generates id depending
 * on internal counter and audio type.
 *
 */
public class AudioTypeIdProvider {

    /**
     * Id is generated as follows:
     * Internal counter is multiplied by 0x000000A0 (160) and audio type value is added.
     * So the id modulo 160 is the type of audio, the rest is the counter value.
     *
     * The counter is reset after 13421772 requests, so ids repeat after that.
     *
     */

    private int id;

    /**
     * Primitive counter of requests to generate a new value of an id.
     *
     */
    private int counter;

    /**
     * Value of {@link AudioType} to generate an id.
     *
     */
    private int audioTypeValue;

    /**
     * Only the four typed streams get a slot value from 1 to 4. Any other type throws
     * IllegalStateException. The first id uses counter 0, so it equals the slot value.
     */
    public AudioTypeIdProvider(AudioType audioType) {
        switch (audioType) {
            case Main:
                audioTypeValue = 0x00000001;
                break;

            case Chime:
                audioTypeValue = 0x00000002;
                break;

            case Announcement:
                audioTypeValue = 0x00000003;
                break;

            case CriticalAnnouncement:
                audioTypeValue = 0x00000004;
                break;

            default:
                throw new IllegalStateException("Invalid AudioType.");
        }

        id = computeId();
    }

    /**
     * Obtain an audio type according to current or previous counter value.
     *
     * @return  current or previous audio type.
     */
    public AudioType getAudioType() {
        // Every id from this provider keeps the same remainder mod 160, so this always returns the
        // constructor's type.
        return typeForId(id);
    }

    /**
     * Provide id according to audio control.
     *
     * @param audioControl for operation
     * @return a new id for request or the previous id for release.
     * @see AudioRequestType
     */
    public int provideId(AudioRequestType audioControl) {
        MySpinLogger.logDebug(MySpinLogger.LogCategory.AudioManagement, "AudioTypeIdProvider/provideIdForAudioControl audioControl=" + audioControl);

        // Only Request and Release have ids. Any other control throws IllegalStateException.
        switch (audioControl) {
            case Request:
                return getRequestId();

            case Release:
                return getReleaseId();

            default:
                throw new IllegalStateException("Invalid AudioControl.");
        }
    }

    /**
     * Obtain audio type encoded in an id.
     *
     * @param id of a request.
     * @return associated {@link AudioType}
     */
    static AudioType typeForId(int id) {

        switch (typeSlot(id)) {
            case 1:
                return AudioType.Main;
            case 2:
                return AudioType.Chime;
            case 3:
                return AudioType.Announcement;
            case 4:
                return AudioType.CriticalAnnouncement;
            default:
                throw new IllegalStateException("Invalid ID.");
        }
    }

    /**
     * Provide previous Id as we should send a release for previous request.
     *
     * @return previous Id
     */
    private int getReleaseId() {
        MySpinLogger.logDebug(MySpinLogger.LogCategory.AudioManagement, "AudioTypeIdProvider/getReleaseId will return " + id);

        // A release reuses the id of the last request, so it refers to that request. Before any
        // request this is the id set in the constructor.
        return id;
    }

    /**
     * Provide a new Id for request.
     *
     * @return new Id
     */
    private int getRequestId() {
        // The id is computed before the increment. For Chime (2) the ids run 2, 162, 322, and so
        // on, and the first request id equals the constructor's id.
        id = computeId();
        counter++;

        MySpinLogger.logDebug(MySpinLogger.LogCategory.AudioManagement, "AudioTypeIdProvider/getRequestId will return " + id);

        return id;
    }

    /**
     * Computes id by counter value and audio type value.
     *
     * @return Computed ID, e.g. from 1 to max(Integer type).
     * @see #audioTypeValue and #counter
     */
    private int computeId() {
        //To avoid overflow
        if (counter >= 0x00CCCCCC) {
            MySpinLogger.logDebug(MySpinLogger.LogCategory.AudioManagement, "AudioTypeIdProvider/computeId, resetting the counter");
            counter = 0;
        }
        // The counter resets at 0x00CCCCCC (13421772). The largest id is 13421771 * 160 + 4 =
        // 2147483364, below Integer.MAX_VALUE (2147483647), so the product never overflows.
        return (counter * 0x000000A0) + audioTypeValue;
    }

    /**
     *
     * @param id from request
     * @return id modulo 160, the value of the audio type
     */
    private static int typeSlot(int id) {
        // Ids from computeId are never negative, so the result is 0 to 159. Only 1 to 4 are valid
        // slots.
        return id % 0x000000A0;
    }

    @Override
    public String toString() {
        return String.format("AudioTypeIdProvider: { id: %d  type: %s }", id, getAudioType());
    }
}
