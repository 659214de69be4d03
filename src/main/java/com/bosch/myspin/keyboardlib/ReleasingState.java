/*
 * Waits for the IVI to confirm a release of the focus. Requests that arrive in the meantime are
 * queued and are replayed to the IVI only after the close arrives.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Iterator;

class ReleasingState extends AudioFocusState {

    @Override
    public void handleRequest(AudioActionType action, AudioDispatchRequest data) {
        switch (action) {
            case REQUEST:
                // No reply is sent yet. The app is answered only after IDLE requests focus again
                // and the IVI responds.
                pendingRequests.add(data);
                break;

            case RELEASE:
                Iterator<AudioDispatchRequest> it = pendingRequests.iterator();
                // Close is sent even if the client had nothing queued, and then all of that
                // client's queued requests are removed.
                notifyAppAbout(data.getClientId(), new AudioFocusResponse(AudioStatus.Close, AudioResultCode.NoError));

                while (it.hasNext()) {
                    if (it.next().getClientId().equals(data.getClientId())) {
                        it.remove();
                    }
                }

                break;

            default:
                MySpinLogger.logWarning(logCategory, "ReleasingState/handleAction(" + action + ") status: unhandled");
        }
    }

    @Override
    public void handleResponse(AudioActionType action, AudioFocusResponse data) {
        switch (action) {
            case CLOSE:
                // Queued requests travel to IDLE, whose enter sends the first of them to the IVI
                // again. With none queued, the machine simply rests in IDLE.
                makeTransition(AudioFocusStateType.IDLE, pendingRequests.toArray(new AudioDispatchRequest[]{}));
                break;

            case REJECT:
                // A rejected release is only logged, and the machine stays in RELEASING.
                MySpinLogger.logError(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof ReleasingState);
    }

    @Override
    public int hashCode() {
        return AudioFocusStateType.RELEASING.hashCode();
    }
}
