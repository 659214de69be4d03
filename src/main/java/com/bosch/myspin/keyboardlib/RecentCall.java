/*
 * Read-only view of one recent call; only the name may be null.
 */
package com.bosch.myspin.keyboardlib;

/**
 * A call of the recent calls list, as shown by the dialer; see {@link CallLogEntry}.
 */
public interface RecentCall {

    /**
     * @return the name of the contact called, null if unknown.
     */
    String getName();

    String getNumber();
}
