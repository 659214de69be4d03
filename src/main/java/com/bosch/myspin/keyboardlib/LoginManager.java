/*
 * Obtains an access token for the micro service and caches it in memory. Each request is queued on
 * a single-thread executor. If the cached token is missing or close to expiry, the device id and
 * password are read from SecureStore. The code then either logs in with a stored, unexpired
 * password, or first registers the device, stores the returned credentials and then logs in.
 * Retrofit results are awaited with Future.get, so one refresh finishes before the next queued
 * request checks the cache; failures reach the caller wrapped in LoginException.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegRequest;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.DeviceRegResponse;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.LoginException;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.LoginResponse;
import com.bosch.myspin.launcherlib.internal.cloud.microservices.login.dto.Token;

import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import okhttp3.ResponseBody;
import retrofit2.HttpException;

/**
 * Registers the device at the micro service, logs in and caches the access token.
 */
public class LoginManager extends CloudServiceBase {

    /**
     * Keys under which SecureStore holds the registered user id, the password and the password
     * expiry; the expiry is checked with MicroServiceUtil.isDateValid.
     */
    private static final String PREF_MICRO_SERVICE_LOGIN_USER_ID =
            "com.bosch.myspin.launcherlib.internal.cloud.microservices.login.PREF_MICRO_SERVICE_LOGIN_USER_ID";
    private static final String PREF_MICRO_SERVICE_LOGIN_PASSWORD =
            "com.bosch.myspin.launcherlib.internal.cloud.microservices.login.PREF_MICRO_SERVICE_LOGIN_PASSWORD";
    private static final String PREF_MICRO_SERVICE_LOGIN_PASSWORD_EXPIRY =
            "com.bosch.myspin.launcherlib.internal.cloud.microservices.login.PREF_MICRO_SERVICE_LOGIN_PASSWORD_EXPIRY";

    /**
     * Lazily created single instance shared by all callers; the first Context passed in supplies
     * the application context and the base URL.
     */
    private static LoginManager instance;
    private final Context appContext;
    /**
     * One Token, updated in place by handleLoginResponse; consumers only ever receive the result
     * of copy(), never this object.
     */
    private final Token cachedToken = new Token();
    /**
     * A single worker thread runs token requests one at a time in submission order, which keeps
     * two refreshes from running at once.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private LoginManager(Context context) {
        super(context);
        this.appContext = context.getApplicationContext();
    }

    public static LoginManager getInstance(Context context) {
        if (instance == null) {
            instance = new LoginManager(context);
        }
        return instance;
    }

    /**
     * Returns at once. The consumers are called later on a background thread: the executor thread
     * for a cached token, or an io thread when a login completes.
     */
    public synchronized void requestToken(final Consumer<Token> tokenConsumer, final Consumer<Throwable> errorConsumer) {
        final LoginManager finalInstance = LoginManager.this;
        executor.execute(() -> finalInstance.deliverOrRefreshToken(tokenConsumer, errorConsumer));
    }

    private void deliverOrRefreshToken(final Consumer tokenConsumer, final Consumer errorConsumer) {
        // Refreshes when the access token or expiry is missing, or when the expiry lies less than
        // five minutes ahead.
        if (cachedToken.getAccessToken() == null
                || cachedToken.getExpiryDate() == null
                || !MicroServiceUtil.isDateValid(cachedToken.getExpiryDate())) {
            String userId = null;
            try {
                userId = SecureStore.getDecrypted(appContext, PREF_MICRO_SERVICE_LOGIN_USER_ID);
            } catch (CryptoException e) {
                Log.e("MSLoginManager", "Fetching userId from secure storage failed ", e);
            }
            // When there is no stored id, or reading it failed, a device id is computed; it is
            // persisted only after a registration succeeds.
            if (userId == null) {
                userId = MicroServiceUtil.computeDeviceId(appContext);
            }

            final String finalUserId = userId;

            // Holds the stored password if it is still valid, else null; null forces a new device
            // registration.
            final String finalInstance = getValidStoredPassword();
            if (finalInstance != null) {
                login(finalUserId, finalInstance, tokenConsumer, errorConsumer);
            } else {
                registerDevice(finalUserId, tokenConsumer, errorConsumer);
            }

        } else {
            try {
                tokenConsumer.accept(cachedToken.copy(cachedToken.getAccessToken(), cachedToken.getExpiryDate()));
            } catch (Exception e) {
                Log.e("MSLoginManager", "Exception during delivery on the access token.", e);
            }
        }
    }

    private void registerDevice(
            final String userId,
            final Consumer<Token> tokenConsumer,
            final Consumer<Throwable> errorConsumer) {
        // getEncoderLibraryPath may throw IOException, which the outer catch reports to
        // errorConsumer.
        try {
            final DeviceRegRequest registrationRequest =
                            new DeviceRegRequest(userId, getEncoderLibraryPath(appContext));

            final LoginManager finalInstance = LoginManager.this;
            LoginService loginService = ApiClientFactory.createLoginService(appContext, baseUrl);
            // doOnSuccess chains the storing and the login, so registration and login together
            // complete inside this one Single.
            Future<DeviceRegResponse> future =
                    loginService
                            .registerDevice(registrationRequest)
                            .subscribeOn(Schedulers.io())
                            .doOnSuccess((Consumer<DeviceRegResponse>) deviceRegResponse -> finalInstance.storeRegistrationAndLogin(userId, tokenConsumer, errorConsumer, deviceRegResponse))
                            .doOnError((Consumer<Throwable>) throwable1 -> finalInstance.onRegistrationError(errorConsumer, throwable1))
                            .toFuture();
            try {
                // Blocks the executor thread until registration and the chained login end. Server
                // errors were already reported by doOnError before the future fails, so an
                // ExecutionException is only logged. An interruption is reported, because no
                // callback may have run.
                future.get();
            } catch (ExecutionException | InterruptedException e) {
                Log.e(
                        "MSLoginManager",
                        "registerDevice: exception during the execution of the login.",
                        e);
                if (e instanceof InterruptedException) {
                    notifyError(
                            "registerDevice",
                            errorConsumer,
                            "registerDevice: exception during the execution of the login.",
                            e);
                }
            }

        } catch (IOException e) {
            Log.e("MSLoginManager", "registerDevice: Cannot find the password.", e);
            notifyError("registerDevice", errorConsumer, "registerDevice: Cannot find the password.", e);
        }
    }

    /**
     * A storage failure is only logged. Login still proceeds with the password held in memory, so
     * the token is delivered, but a later refresh may have to register again.
     */
    private void storeRegistrationAndLogin(
            String userId, Consumer tokenConsumer, Consumer errorConsumer, DeviceRegResponse deviceRegResponse) throws Exception {
        final String password = deviceRegResponse.getPassword();
        try {
            // The password belongs to this id, so the id is kept for the next logins.
            SecureStore.putEncrypted(appContext, PREF_MICRO_SERVICE_LOGIN_USER_ID, userId);
            SecureStore.putEncrypted(appContext, PREF_MICRO_SERVICE_LOGIN_PASSWORD, password);
            SecureStore.putEncrypted(
                    appContext,
                    PREF_MICRO_SERVICE_LOGIN_PASSWORD_EXPIRY,
                    deviceRegResponse.getExpire());
        } catch (CryptoException e) {
            Log.e("MSLoginManager", "Storing in secure storage failed ", e);
        }
        login(userId, password, tokenConsumer, errorConsumer);
    }

    /**
     * Reports registration failures to errorConsumer; for an HTTP error the message also carries
     * the server's error text from describeError.
     */
    private void onRegistrationError(Consumer errorConsumer, Throwable throwable) throws Exception {
        Log.e("MSLoginManager", "onServerError: Device Registration resulted in ", throwable);
        notifyError(
                "onServerError",
                errorConsumer,
                throwable instanceof HttpException
                        ? "Error during the device registration.\n" + describeError((HttpException) throwable)
                        : "Error during the device registration.\n",
                throwable);
    }

    private void login(
            final String userId,
            final String password,
            final Consumer<Token> tokenConsumer,
            final Consumer<Throwable> errorConsumer) {
        LoginService loginService = ApiClientFactory.createLoginService(appContext, baseUrl);
        final LoginManager finalInstance = LoginManager.this;
        Future<LoginResponse> loginFuture =
                loginService
                        .login(userId, password)
                        .subscribeOn(Schedulers.io())
                        .doOnSuccess((Consumer<LoginResponse>) loginResponse -> finalInstance.handleLoginResponse(tokenConsumer, loginResponse))
                        .doOnError((Consumer<Throwable>) throwable -> finalInstance.onLoginError(errorConsumer, throwable))
                        .toFuture();
        // Same pattern as registerDevice: blocking keeps the executor busy until the login result
        // is handled, and server errors reach errorConsumer through onLoginError.
        try {
            loginFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            Log.e("MSLoginManager", "login: exception during the execution of the login.", e);
            if (e instanceof InterruptedException) {
                notifyError(
                        "login", errorConsumer, "login: exception during the execution of the login.", e);
            }
        }
    }

    private void handleLoginResponse(Consumer tokenConsumer, LoginResponse loginResponse) throws Exception {
        String accessToken = loginResponse.getAccessToken();
        // The cache is updated before delivery, so requests still queued on the executor reuse
        // this token instead of logging in again.
        cachedToken.setAccessToken(accessToken);
        cachedToken.setExpiryDate(loginResponse.getTokenExpiration());
        try {
            tokenConsumer.accept(cachedToken.copy(cachedToken.getAccessToken(), cachedToken.getExpiryDate()));
        } catch (Exception e) {
            Log.e("MSLoginManager", "error exposing the token to the tokenConsumer", e);
        }
    }

    private void onLoginError(Consumer errorConsumer, Throwable throwable) throws Exception {
        Log.e("MSLoginManager", "onServerError: Login to MicroService resulted in ", throwable);

        notifyError(
                "onServerError",
                errorConsumer,
                throwable instanceof HttpException
                        ? "Error during the login.\n" + describeError((HttpException) throwable)
                        : "Error during the login.\n",
                throwable);
    }

    /**
     * Returns null when no password is stored or reading fails, and null when the stored expiry
     * has passed or is under five minutes away. Returns the password when its expiry is valid or
     * none was stored.
     */
    private String getValidStoredPassword() {
        String password = null;
        String expiryDate = null;
        try {
            password = SecureStore.getDecrypted(appContext, PREF_MICRO_SERVICE_LOGIN_PASSWORD);
            expiryDate =
                    SecureStore.getDecrypted(appContext, PREF_MICRO_SERVICE_LOGIN_PASSWORD_EXPIRY);
        } catch (CryptoException e) {
            Log.e("MSLoginManager", "Reading from secure storage failed ", e);
        }

        if (password != null && expiryDate != null) {
            return MicroServiceUtil.isDateValid(expiryDate) ? password : null;
        } else {
            return password;
        }
    }

    /**
     * Turns an HTTP error body into text. A body {"status":"400","errors":"bad request"} gives
     * "bad request , status 400". A missing body gives "Invalid response.", and missing keys or
     * non-JSON give "Unparseable response body.".
     */
    private String describeError(HttpException httpErrorException) {
        try {
            ResponseBody errorResponse = httpErrorException.response().errorBody();
            if (errorResponse != null) {
                JSONObject errorJson = new JSONObject(errorResponse.string());
                String status = errorJson.getString("status");
                String errors = errorJson.getString("errors");

                return status != null ? errors + " , status " + status : errors;
            } else {
                return "Invalid response.";
            }
        } catch (JSONException e) {
            Log.e("MSLoginManager", "ERROR: ", e);
            return "Unparseable response body.";
        } catch (IOException e) {
            Log.e("MSLoginManager", "ERROR: ", e);
            return "Invalid response body.";
        }
    }

    /**
     * Wraps the text and cause in LoginException; an exception thrown by the consumer is logged
     * and not propagated.
     */
    private void notifyError(String methodName, Consumer<Throwable> errorConsumer, String errorText, Throwable e) {
        try {
            errorConsumer.accept(new LoginException(errorText, e));
        } catch (Exception ex) {
            Log.e("MSLoginManager", methodName + ": error handling resulted in ", ex);
        }
    }
}
