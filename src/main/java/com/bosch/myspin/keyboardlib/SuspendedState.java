/*
 * Holds the audio focus state while the head unit has suspended the stream. New requests are told
 * Suspend and added to the pending list. A release removes every pending request of that client,
 * and once the list is empty it asks for a release and moves to RELEASING. The head unit's OPEN or
 * CLOSE response is sent to every waiting client and moves the machine to OPENED with those
 * requests, or to IDLE.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Iterator;

/**
 * The head unit has suspended the focus of the stream. The clients keep their requests until the
 * head unit opens or closes the stream again.
 */
class SuspendedState extends AudioFocusState {

    @Override
    public void handleRequest(AudioActionType action, AudioDispatchRequest data) {
        switch (action) {
            case REQUEST:
                // The new client is told about the suspension and waits with the others.
                notifyAppAbout(data.getClientId(), new AudioFocusResponse(AudioStatus.Suspend, AudioResultCode.NoError));
                // pendingRequests is shared with the other AudioFocusState code and carries into
                // OPENED.
                pendingRequests.add(data);
                break;

            case RELEASE:
                notifyAppAbout(data.getClientId(), new AudioFocusResponse(AudioStatus.Close, AudioResultCode.NoError));
                // Removes every request of this client, so a client that asked twice leaves
                // nothing behind.
                for (Iterator<AudioDispatchRequest> it = pendingRequests.iterator(); it.hasNext(); ) {
                    if (it.next().getClientId().equals(data.getClientId())) {
                        it.remove();
                    }
                }
                // Requests of other clients still waiting keep the stream suspended.
                if (pendingRequests.isEmpty()) {
                    requestRelease();
                    makeTransition(AudioFocusStateType.RELEASING);
                }
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
                break;
        }
    }

    @Override
    public void handleResponse(AudioActionType action, AudioFocusResponse data) {
        switch (action) {
            case OPEN:
                for (AudioDispatchRequest request : pendingRequests) {
                    notifyAppAbout(request.getClientId(), data);
                }
                // The pending requests become the requests of OPENED.
                makeTransition(AudioFocusStateType.OPENED, pendingRequests.toArray(new AudioDispatchRequest[]{}));
                break;

            case CLOSE:
                for (AudioDispatchRequest request : pendingRequests) {
                    notifyAppAbout(request.getClientId(), data);
                }
                // Cleared because IDLE starts with no waiting clients.
                pendingRequests.clear();
                makeTransition(AudioFocusStateType.IDLE);
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        // All SuspendedState objects are equal, since the class adds no fields of its own to
        // compare.
        return (obj instanceof SuspendedState);
    }

    @Override
    public int hashCode() {
        // Matches equals: every instance has the same hash.
        return AudioFocusStateType.SUSPENDED.hashCode();
    }
}
