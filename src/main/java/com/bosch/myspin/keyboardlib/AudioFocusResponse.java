package com.bosch.myspin.keyboardlib;

/**
 * Represents state and result code for response from IVI.
 */
public class AudioFocusResponse {
    /**
     * State of audio focus.
     * @see AudioStatus for more details.
     */
    private final AudioStatus status;

    /**
     * Response's result code.
     * @see AudioResultCode for more details.
     */
    private final AudioResultCode resultCode;

    /**
     * Neither argument is checked. equals and hashCode dereference both, so a null status or
     * result code makes them throw NullPointerException.
     */
    public AudioFocusResponse(AudioStatus status, AudioResultCode resultCode) {
        this.status = status;
        this.resultCode = resultCode;
    }

    public AudioStatus getStatus() {
        return status;
    }

    public AudioResultCode getResultCode() {
        return resultCode;
    }

    @Override
    public String toString() {
        return "AudioFocusResponse: status = " + status + " resultCode: " + resultCode;
    }

    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, which keeps equal responses at equal
        // hash codes.
        int result = status.hashCode();
        result = 31 * result + resultCode.hashCode();
        return  result;
    }

    @Override

    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final AudioFocusResponse response = (AudioFocusResponse) o;
        return status.equals(response.status) && resultCode.equals(response.resultCode);

    }
}
