/*
 * Retrofit description of the registration and login endpoints. Both paths start with a slash, so
 * Retrofit resolves them from the host root of the base URL. Registration posts a Gson-serialized
 * body; login sends the user id and password as query parameters.
 */
package com.bosch.myspin.keyboardlib;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegRequest;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegResponse;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.LoginResponse;

import io.reactivex.Single;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * REST interface for device registration and login at the micro service.
 */
public interface LoginService {

    @POST("/api/v1/auth/device_reg")
    Single<DeviceRegResponse> registerDevice(@Body DeviceRegRequest request);

    @GET("/login")
    Single<LoginResponse> login(@Query("userId") String userId, @Query("password") String password);
}
