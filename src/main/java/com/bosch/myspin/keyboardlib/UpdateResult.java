/*
 * Holds the outcome of a whitelist update request: its status and the last update date supplied at
 * construction.
 */
package com.bosch.myspin.keyboardlib;

import java.util.Date;

public class UpdateResult {

    private final UpdateStatus status;
    private final Date date;

    public UpdateResult(UpdateStatus status, Date lastUpdate) {
        this.status = status;
        this.date = lastUpdate;
    }

    public UpdateStatus getStatus() {
        return status;
    }
}
