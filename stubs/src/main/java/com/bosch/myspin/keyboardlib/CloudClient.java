// Stands in for the cloud client library's HTTP client (cloud client core); the work is done by OkHttp.
package com.bosch.myspin.keyboardlib;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Posts service requests to the cloud. The URL is the endpoint resolved against a region URL,
 * followed by the request's extension; the region URLs are tried in order until one answers.
 */
public class CloudClient {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final LiveServiceConfig config;
    private final OkHttpClient http = new OkHttpClient();
    private volatile boolean enabled;

    CloudClient(LiveServiceConfig config) {
        this.config = config;
        this.enabled = config.isEnabled();
    }

    public Context getContext() {
        return config.getContext();
    }

    public LiveServiceConfig getConfig() {
        return config;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * @return true when the services are enabled, the cloud is enabled and a network is connected
     */
    public boolean isOnline() {
        if (!enabled || !config.isCloudEnabled()) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /**
     * Sends the request and returns the response body.
     *
     * @throws ClientConnectionException if no region URL can be reached
     * @throws ServiceException if the cloud answers with an error status
     */
    public ByteBuffer send(ServiceRequest request) throws ClientConnectionException, ServiceException {
        IOException lastError = null;
        for (String regionUrl : config.getRegionUrls()) {
            try (Response response = http.newCall(buildRequest(regionUrl, request)).execute()) {
                ResponseBody body = response.body();
                byte[] bytes = body != null ? body.bytes() : new byte[0];
                if (!response.isSuccessful()) {
                    throw new ServiceException("Cloud answered " + response.code() + " for "
                            + request.getExtension() + ": " + new String(bytes, StandardCharsets.UTF_8));
                }
                return ByteBuffer.wrap(bytes);
            } catch (IOException e) {
                lastError = e;
            }
        }
        throw new ClientConnectionException("No cloud region URL reachable for " + request.getExtension(), lastError);
    }

    /**
     * Sends the request without waiting, trying the region URLs in order; the callback gets the
     * response, or the failure of the last URL.
     */
    public void sendAsync(ServiceRequest request, Callback callback) {
        sendAsync(request, callback, 0);
    }

    private void sendAsync(final ServiceRequest request, final Callback callback, final int urlIndex) {
        http.newCall(buildRequest(config.getRegionUrls()[urlIndex], request)).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (urlIndex + 1 < config.getRegionUrls().length) {
                    sendAsync(request, callback, urlIndex + 1);
                } else {
                    callback.onFailure(call, e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }
        });
    }

    /** Drops the pooled connections, so the next request opens a new one. */
    public void resetConnection() {
        http.connectionPool().evictAll();
    }

    private Request buildRequest(String regionUrl, ServiceRequest request) {
        String path = (config.getEndpoint() != null ? config.getEndpoint() : "") + request.getExtension();
        HttpUrl base = HttpUrl.parse(regionUrl);
        HttpUrl url = base != null ? base.resolve(path) : null;
        if (url == null) {
            throw new IllegalStateException("Invalid cloud URL: " + regionUrl + " + " + path);
        }
        Request.Builder builder = new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON, request.getBody()))
                .header("Accept-Language", Locale.getDefault().getLanguage());
        addHeader(builder, "X-Client-Id", config.getClientId());
        addHeader(builder, "X-App-Id", config.getPackageName());
        addHeader(builder, "X-App-Version", config.getAppVersion());
        addHeader(builder, "X-Os-Type", config.getOsInfo().get(SystemPropertyKey.OS_TYPE));
        addHeader(builder, "X-Os-Version", config.getOsInfo().get(SystemPropertyKey.OS_VERSION));
        return builder.build();
    }

    private static void addHeader(Request.Builder builder, String name, String value) {
        if (value != null) {
            builder.header(name, value);
        }
    }
}
