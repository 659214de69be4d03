/*
 * Checked exception that carries the given exception unchanged as its cause.
 */
package com.bosch.myspin.launcherlib.internal.oauth;

class CredentialsException extends Exception {
    CredentialsException(Exception e) {
        super(e);
    }
}
