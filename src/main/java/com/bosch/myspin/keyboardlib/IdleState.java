/*
 * Starting and resting state of an audio focus machine, with no focus held. The first request is
 * forwarded to the IVI and the machine moves to REQUESTING, carrying the request along.
 */
package com.bosch.myspin.keyboardlib;

import java.util.List;
import java.util.Map;

public class IdleState extends AudioFocusState {

    @Override
    public void handleRequest(AudioActionType action, AudioDispatchRequest request) {
        switch (action) {
            case REQUEST:
                // The request is sent to the IVI before the transition. The list handed on becomes
                // the pending list of the new REQUESTING state, where the app is answered once the
                // IVI's OPEN or REJECT arrives.
                pendingRequests.add(request);
                //Forward the request to IVI
                notifyIviAbout(request);
                makeTransition(AudioFocusStateType.REQUESTING, pendingRequests.toArray(new AudioDispatchRequest[]{}));
                break;

            // Nothing is held, so a release is answered with Close at once and causes no IVI
            // traffic.
            case RELEASE:
                //SendStatusClose
                notifyAppAbout(request.getClientId(), new AudioFocusResponse(AudioStatus.Close, AudioResultCode.NoError));
                break;

            default:
                MySpinLogger.logWarning(logCategory, getStateName() + action + " status: unhandled");
                break;
        }
    }

    @Override
    public void handleResponse(AudioActionType action, AudioFocusResponse data) {
        // IVI responses have no effect in this state and are only logged.
        MySpinLogger.logWarning(logCategory, getStateName() + action + " status: unhandled");
    }

    @Override
    public void enter(List<AudioDispatchRequest> params, StateMachineCallback<Map<String, Object>> stateMachineCallback,
                      TransitionCallback<State<AudioAction<AudioActionType, ?>, List<AudioDispatchRequest>, Map<String, Object>>, List<AudioDispatchRequest>> callback) {
        super.enter(params, stateMachineCallback, callback);

        // A non-empty list arrives when ReleasingState hands over requests queued during a
        // release. Only the first request is sent to the IVI, since one grant covers all of them,
        // and all of them move to REQUESTING.
        if (!params.isEmpty()) {
            notifyIviAbout(params.get(0));
            //Allow to get into REQUESTING state and process them
            makeTransition(AudioFocusStateType.REQUESTING, params.toArray(new AudioDispatchRequest[]{}));
        } else {
            MySpinLogger.logInfo(logCategory, getStateName() + "onEnterState waiting for actions");
        }
    }

    @Override
    public boolean equals(Object obj) {
        // All IdleState instances are equal, and hashCode uses the IDLE constant's hash, so equal
        // instances hash alike.
        return (obj instanceof IdleState);
    }

    @Override
    public int hashCode() {
        return AudioFocusStateType.IDLE.hashCode();
    }
}
