/*
 * Queues service calls as pairs of a method number and an argument Bundle in one list held by the
 * single instance. It replays them through SdkInfo.callMethod in the order they were added, and
 * both add and flush lock that same instance.
 */
package com.bosch.myspin.serversdk;

import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the service calls made through the SDK while the MySpinService is not bound, so that they
 * reach the service once it is.
 */
public final class SdkTracker {

    private static final SdkTracker INSTANCE = new SdkTracker();

    private final List<Pair<Integer, Bundle>> pendingCalls = new ArrayList<>();

    private SdkTracker() {
    }

    public static SdkTracker getInstance() {
        return INSTANCE;
    }

    synchronized void add(int method, Bundle arguments) {
        pendingCalls.add(new Pair<>(method, arguments));
    }

    /**
     * Sends the kept calls to the service, in their order. Calls that still find no bound service
     * are kept again.
     */
    public void flush() {
        List<Pair<Integer, Bundle>> calls;
        // The list is copied and cleared under the lock and the calls are sent outside it. A call
        // that is kept again while sending therefore lands in the emptied list for a later flush,
        // not in this loop.
        synchronized (this) {
            calls = new ArrayList<>(pendingCalls);
            pendingCalls.clear();
        }
        for (Pair<Integer, Bundle> call : calls) {
            SdkInfo.getInstance().callMethod(call.first, call.second);
        }
    }
}
