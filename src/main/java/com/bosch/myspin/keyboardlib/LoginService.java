package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegRequest;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegResponse;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.LoginResponse;

/**
 * REST interface for device registration and login at the micro service.
 */
public interface LoginService {

    @bka(a = "/api/v1/auth/device_reg")
    amf<DeviceRegResponse> registerDevice(@bjm DeviceRegRequest request);

    @bjr(a = "/login")
    amf<LoginResponse> login(@bkf(a = "userId") String userId, @bkf(a = "password") String password);
}
