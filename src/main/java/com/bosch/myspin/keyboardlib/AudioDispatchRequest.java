/*
 * Immutable pairing of a client id and a request type. Because equality and the hash code cover
 * both fields, it can serve as a map key or set element.
 */
package com.bosch.myspin.keyboardlib;

/**
 * An audio focus request of a client for a stream.
 */
public class AudioDispatchRequest {
    private final ClientId clientId;
    private final AudioRequestType audioControl;

    public AudioDispatchRequest(ClientId clientId, AudioRequestType audioControl) {
        this.clientId = clientId;
        this.audioControl = audioControl;
    }

    public ClientId getClientId() {
        return clientId;
    }

    public AudioRequestType getAudioControl() {
        return audioControl;
    }

    /**
     * Same as {@link #getAudioControl()}.
     */
    public AudioRequestType getRequestType() {
        return audioControl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AudioDispatchRequest request = (AudioDispatchRequest) o;
        // clientId must not be null, since equals and hashCode call it directly; the request types
        // are compared by identity, which is exact for enum constants.
        return clientId.equals(request.clientId) && audioControl == request.audioControl;
    }

    @Override
    public int hashCode() {
        // The hash is 31 times the client's hash plus the control's hash, so equal requests hash
        // alike.
        return 31 * clientId.hashCode() + audioControl.hashCode();
    }

    @Override
    public String toString() {
        return "AudioDispatchRequest: client = " + clientId + " control: " + audioControl;
    }
}
