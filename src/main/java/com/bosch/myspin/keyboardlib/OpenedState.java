/*
 * Focus for this audio type has been granted by the IVI, and pendingRequests lists the requests
 * that share it. New requests are granted locally without contacting the IVI. The focus is given
 * back to the IVI once the last requesting client releases. IVI CLOSE or SUSPEND notices are
 * passed on to every client holding the focus.
 */
package com.bosch.myspin.keyboardlib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class OpenedState extends AudioFocusState {

    @Override
    public void handleRequest(AudioActionType action, AudioDispatchRequest data) {

        switch (action) {
            // The focus is already open, so the new client gets Open immediately. Recording the
            // request makes the client count as a holder for later releases and IVI notices.
            case REQUEST:
                //SendStatusOpen
                notifyAppAbout(data.getClientId(), new AudioFocusResponse(AudioStatus.Open, AudioResultCode.NoError));
                pendingRequests.add(data);
                break;

            case RELEASE:
                //SendStatusClose
                notifyAppAbout(data.getClientId(), new AudioFocusResponse(AudioStatus.Close, AudioResultCode.NoError));

                // Every request of the releasing client is dropped, so a client that requested
                // twice is removed by a single release.
                for (Iterator<AudioDispatchRequest> it = pendingRequests.iterator(); it.hasNext(); ) {
                    AudioDispatchRequest request = it.next();
                    if (request.getClientId().equals(data.getClientId())) {
                        it.remove();
                    }
                }

                // Once no holder remains, a release is sent to the IVI under the IVI client id,
                // and the machine waits in RELEASING with nothing pending.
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
        // The set ensures each distinct client gets one notice, even if it holds several requests.
        // The IVI's response object is forwarded unchanged.
        Set<ClientId> targets = new HashSet<>();
        switch (action) {
            case CLOSE:
                for (AudioDispatchRequest request : pendingRequests) {
                    targets.add(request.getClientId());
                }

                for (ClientId c : targets) {
                    notifyAppAbout(c, data);

                }

                // After an IVI CLOSE the focus is already gone, so the holders are dropped and the
                // machine returns to IDLE without sending anything to the IVI.
                pendingRequests.clear();
                makeTransition(AudioFocusStateType.IDLE);
                break;

            case SUSPEND:
                for (AudioDispatchRequest request : pendingRequests) {
                    targets.add(request.getClientId());
                }

                for (ClientId c : targets) {
                    notifyAppAbout(c, data);
                }

                // Holders are kept and carried into SUSPENDED, so they remain known there.
                makeTransition(AudioFocusStateType.SUSPENDED, pendingRequests.toArray(new AudioDispatchRequest[]{}));
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + "handleAction(" + action + ") status: unhandled");
        }
    }

    @Override
    public void enter(List<AudioDispatchRequest> params, StateMachineCallback<Map<String, Object>> stateMachineCallback,
                      TransitionCallback<State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>, List<AudioDispatchRequest>> callback) {
        super.enter(params, stateMachineCallback, callback);
        // An empty list means every requester released before the grant arrived, for example when
        // RequestingState got OPEN after its only client left. The unused focus is then given back
        // at once.
        if (params.isEmpty()) {
            requestRelease();

            //After sending the release request, go into releasing state
            makeTransition(AudioFocusStateType.RELEASING);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return (obj instanceof OpenedState);
    }

    @Override
    public int hashCode() {
        return AudioFocusStateType.OPENED.hashCode();
    }
}
