package com.bosch.myspin.keyboardlib;

/**
 * Informed by {@link ServiceHelper} about the binding to the MySpinService.
 */
public interface ServiceCallback {

    /**
     * Called when the init interface of the MySpinService is bound.
     *
     * @param service the init interface
     */
    void setRemoteService(MySpinInitInterface service);

    /**
     * Called when the binding to the MySpinService is lost.
     *
     * @param forceCelServer true if the loss was forced
     */
    void onServiceLost(boolean forceCelServer);
}
