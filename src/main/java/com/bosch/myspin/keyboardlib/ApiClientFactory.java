package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.util.Locale;

/**
 * Creates the REST clients for the cloud micro services.
 * This class also used by {@link MicroServiceCredentialManager} and {@link LoginManager}
 */
public class ApiClientFactory {

    public static LoginService createLoginService(Context context, String baseUrl) {
        final bji callAdapter = bji.a(aot.a());
        final baq client = new baq.a()
                .a(new HeadersInterceptor(context.getPackageName(), getAppVersionName(context)))
                .a();
        final biy retrofit = new biy.a()
                .a(baseUrl)
                .a(bjj.a())
                .a(callAdapter)
                .a(client)
                .a();
        return retrofit.a(LoginService.class);
    }

    public static OAuthCredentialService createOAuthService(Context context, String baseUrl, String token) {
        final bji callAdapter = bji.a(aot.a());
        final baq client = new baq.a()
                .a(new HeadersInterceptor(context.getPackageName(), getAppVersionName(context)))
                .a(new AuthorizationInterceptor(token))
                .a();
        final biy retrofit = new biy.a()
                .a(baseUrl)
                .a(bjj.a())
                .a(callAdapter)
                .a(client)
                .a();
        return retrofit.a(OAuthCredentialService.class);
    }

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

    private static class HeadersInterceptor implements ban {

        private final String appId;
        private final String appVersion;

        HeadersInterceptor(String appId, String appVersion) {
            this.appId = appId;
            this.appVersion = appVersion;
        }

        @Override
        public bav a(final ban.a chain) throws IOException {
            final bat request = chain.a();
            return chain.a(request
                    .e()
                    .a("X-Region", Locale.getDefault().getCountry().toUpperCase())
                    .a("X-Language", Locale.getDefault().getLanguage().toUpperCase())
                    .a("X-App-Id", appId)
                    .a("X-App-Version", appVersion)
                    .a("X-Platform", "ANDROID")
                    .a("X-Platform-Version", "" + Build.VERSION.SDK_INT)
                    .a("X-Device-Model", Build.MODEL)
                    .a("X-Device-Manufacturer", Build.MANUFACTURER)
                    .a(request.b(), request.d())
                    .a());
        }
    }

    private static class AuthorizationInterceptor implements ban {

        private String authorization;

        AuthorizationInterceptor(String authorization) {
            this.authorization = authorization;
        }

        @Override
        public bav a(final ban.a chain) throws IOException {
            final bat request = chain.a();
            return chain.a(request
                    .e()
                    .a("Authorization", authorization)
                    .a());
        }
    }
}
