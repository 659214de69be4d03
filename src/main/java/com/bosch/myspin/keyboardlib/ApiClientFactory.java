/*
 * Builds Retrofit clients for the two micro service interfaces, each backed by its own new
 * OkHttpClient. Both clients use the Gson converter and an RxJava 2 call adapter that subscribes
 * calls on the io scheduler. Both also use a headers interceptor that stamps every request with
 * locale, app and device data read from the Context. The OAuth client adds an Authorization
 * interceptor that sends the given token unchanged. Nothing is cached: every create call builds a
 * fresh client, so callers pass the current base URL and token each time.
 */
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.Locale;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Creates the REST clients for the cloud micro services.
 * This class also used by {@link MicroServiceCredentialManager} and {@link LoginManager}
 */
public class ApiClientFactory {

    public static LoginService createLoginService(Context context, String baseUrl) {
        // createWithScheduler makes each returned Single subscribe on Schedulers.io() by default,
        // so the HTTP call never runs on the thread that subscribes.
        final RxJava2CallAdapterFactory callAdapter = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeadersInterceptor(context.getPackageName(), getAppVersionName(context)))
                .build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(callAdapter)
                .client(client)
                .build();
        return retrofit.create(LoginService.class);
    }

    /**
     * The token goes into the Authorization header exactly as given, with no scheme prefix added
     * here; MicroServiceCredentialManager passes in the access token it gets from LoginManager.
     */
    public static OAuthCredentialService createOAuthService(Context context, String baseUrl, String token) {
        final RxJava2CallAdapterFactory callAdapter = RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io());
        // Application interceptors run in the order added, so the common headers are set first and
        // the Authorization header is added to that rewritten request.
        final OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeadersInterceptor(context.getPackageName(), getAppVersionName(context)))
                .addInterceptor(new AuthorizationInterceptor(token))
                .build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(callAdapter)
                .client(client)
                .build();
        return retrofit.create(OAuthCredentialService.class);
    }

    /**
     * Returns the versionName of this package, or an empty string if the package manager cannot
     * find it, in which case X-App-Version is sent empty.
     */
    private static String getAppVersionName(Context context) {
        try {
            return context
                    .getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0)
                    .versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    private static class HeadersInterceptor implements Interceptor {

        private final String appId;
        private final String appVersion;

        HeadersInterceptor(String appId, String appVersion) {
            this.appId = appId;
            this.appVersion = appVersion;
        }

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final Request request = chain.request();
            // header() replaces any existing value with the same name. The locale is read on every
            // request, so a change of the device locale shows in the next call; for example a
            // German locale set to Austria sends X-Region AT and X-Language DE.
            return chain.proceed(request
                    .newBuilder()
                    .header("X-Region", Locale.getDefault().getCountry().toUpperCase())
                    .header("X-Language", Locale.getDefault().getLanguage().toUpperCase())
                    .header("X-App-Id", appId)
                    .header("X-App-Version", appVersion)
                    .header("X-Platform", "ANDROID")
                    .header("X-Platform-Version", "" + Build.VERSION.SDK_INT)
                    .header("X-Device-Model", Build.MODEL)
                    .header("X-Device-Manufacturer", Build.MANUFACTURER)
                    .method(request.method(), request.body())
                    .build());
        }
    }

    private static class AuthorizationInterceptor implements Interceptor {

        private String authorization;

        AuthorizationInterceptor(String authorization) {
            this.authorization = authorization;
        }

        @Override
        public Response intercept(final Interceptor.Chain chain) throws IOException {
            final Request request = chain.request();
            return chain.proceed(request
                    .newBuilder()
                    .header("Authorization", authorization)
                    .build());
        }
    }
}
