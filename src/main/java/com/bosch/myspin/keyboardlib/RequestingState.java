/*
 * Waits for the IVI to answer the request that IdleState forwarded. Further requests for this type
 * join pendingRequests without a new IVI request, and the IVI's answer is then passed to every
 * queued request.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Iterator;

class RequestingState extends AudioFocusState {

    @Override
    public void handleRequest(AudioActionType action, AudioDispatchRequest data) {

        switch (action) {
            case REQUEST:
                // Only queued, because a single IVI answer covers all requests made while waiting.
                pendingRequests.add(data);
                break;

            case RELEASE:
                // Close is sent once for each matching request, so a client with two queued
                // requests gets two notices. A client with nothing queued gets no reply in this
                // state.
                for (Iterator<AudioDispatchRequest> it = pendingRequests.iterator(); it.hasNext(); ) {
                    AudioDispatchRequest request = it.next();
                    if (request.getClientId().equals(data.getClientId())) {
                        notifyAppAbout(request.getClientId(), new AudioFocusResponse(AudioStatus.Close, AudioResultCode.NoError));
                        it.remove();
                    }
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
            case REJECT:
                // Clients are not deduplicated here: each pending request yields one forwarded
                // response.
                for (AudioDispatchRequest request: pendingRequests) {
                    notifyAppAbout(request.getClientId(), data);
                }

                pendingRequests.clear();
                // The queue is cleared, so nothing is retried when IDLE is entered.
                makeTransition(AudioFocusStateType.IDLE);
                break;

            case OPEN://Grant
                for (AudioDispatchRequest request: pendingRequests) {
                    notifyAppAbout(request.getClientId(), data);
                }

                // The pending requests become the holders in OPENED. If releases emptied the list,
                // OpenedState.enter gives the focus back straight away.
                makeTransition(AudioFocusStateType.OPENED, pendingRequests.toArray(new AudioDispatchRequest[]{}));
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
                break;
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof RequestingState);
    }

    @Override
    public int hashCode() {
        return AudioFocusStateType.REQUESTING.hashCode();
    }
}
