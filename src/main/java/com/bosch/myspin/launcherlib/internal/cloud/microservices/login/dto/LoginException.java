package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto;

import com.bosch.myspin.keyboardlib.aow;

/**
 * Exception of unsuccessful user login
 *
 * @param msg       detail message
 * @param throwable Throwable exception
 */
public final class LoginException extends Exception {

    /**
     * The class is final; message and cause go to Exception unchanged before aow.b runs.
     */
    public LoginException(String msg, Throwable throwable) {
        super(msg, throwable);
        aow.b(msg, "msg");
        aow.b(throwable, "throwable");
    }
}
