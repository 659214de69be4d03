package com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto;

import kotlin.jvm.internal.Intrinsics;

/**
 * Exception of unsuccessful user login
 *
 * @param msg       detail message
 * @param throwable Throwable exception
 */
public final class LoginException extends Exception {

    /**
     * The class is final; message and cause go to Exception unchanged before the null checks run.
     */
    public LoginException(String msg, Throwable throwable) {
        super(msg, throwable);
        Intrinsics.checkParameterIsNotNull(msg, "msg");
        Intrinsics.checkParameterIsNotNull(throwable, "throwable");
    }
}
