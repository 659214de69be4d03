// Stands in for the cloud client library's analytics service (com.bosch.softtec.cloud.client.sdk.myspin.analytics).
package com.bosch.softtec.cloud.client.sdk.myspin.analytics;

import com.bosch.myspin.keyboardlib.AbstractService;
import com.bosch.myspin.keyboardlib.ClientConnectionException;
import com.bosch.myspin.keyboardlib.LiveServiceConfig;
import com.bosch.myspin.keyboardlib.MySpinLogger;
import com.bosch.myspin.keyboardlib.ServiceConfig;
import com.bosch.myspin.keyboardlib.ServiceException;
import com.bosch.myspin.keyboardlib.ServiceRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Sends analytics events to the analytics cloud (extension "analytics"). Events are queued and
 * sent in batches on one background thread; a batch that fails stays queued for the next send.
 * START events stay open until the STOP of the same type and group arrives.
 */
public class AnalyticsService extends AbstractService {

    private final AnalyticsServiceConfig config;
    private final List<AnalyticsEvent> queue = new ArrayList<>();
    private final Map<String, AnalyticsEvent> openEvents = new LinkedHashMap<>();
    private final Gson gson = new Gson();
    private ExecutorService executor;

    public AnalyticsService(AnalyticsServiceConfig config) {
        this.config = config;
    }

    @Override
    public void activate(ServiceConfig serviceConfig) {
        super.activate(serviceConfig);
        executor = Executors.newSingleThreadExecutor();
        for (AnalyticsEvent event : config.getEvents()) {
            sendEvent(event);
        }
    }

    /**
     * Closes the open events when the configuration asks for it, sends what is queued and stops.
     */
    @Override
    public void deactivate() {
        if (config.isCloseOpenEvents()) {
            for (AnalyticsEvent open : new ArrayList<>(openEvents.values())) {
                AnalyticsEvent stop = new AnalyticsEvent(open.getAppId(), open.getAppVersion(), open.getEventType(),
                        EventAction.STOP, open.getSdkVersion(), open.getGroupId(), open.getCloudSdkVersion());
                stop.setParentGroupId(open.getParentGroupId());
                sendEvent(stop);
            }
        }
        executor.shutdown();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        super.deactivate();
    }

    /**
     * Queues the event for transmission. Nothing is sent when the configuration does not allow it.
     */
    public void sendEvent(AnalyticsEvent event) {
        checkActive();
        if (!config.isUpdateAllowed() || event == null) {
            return;
        }
        LiveServiceConfig liveConfig = client.getConfig();
        if (event.getLauncherId() == null) {
            event.setLauncherId(liveConfig.getPackageName());
            event.setLauncherVersion(liveConfig.getAppVersion());
        }
        if (event.getCloudSdkVersion() == null) {
            event.setCloudSdkVersion(ServiceConfig.getInstance().getVersion());
        }
        if (event.getLanguage() == null) {
            event.setLanguage(getLanguage());
        }
        synchronized (queue) {
            String key = event.getEventType() + "/" + event.getGroupId();
            if (event.getEventAction() == EventAction.START) {
                openEvents.put(key, event);
            } else if (event.getEventAction() == EventAction.STOP) {
                openEvents.remove(key);
            }
            queue.add(event);
        }
        executor.execute(this::transmit);
    }

    private void transmit() {
        List<AnalyticsEvent> batch;
        synchronized (queue) {
            if (queue.isEmpty() || !client.isOnline()) {
                return;
            }
            batch = new ArrayList<>(queue);
        }
        JsonObject body = new JsonObject();
        body.addProperty("regionId", config.getRegionId());
        body.add("events", gson.toJsonTree(batch));
        try {
            client.send(new ServiceRequest(gson.toJson(body).getBytes(StandardCharsets.UTF_8), "analytics"));
            synchronized (queue) {
                queue.removeAll(batch);
            }
        } catch (ClientConnectionException | ServiceException e) {
            MySpinLogger.logWarning(MySpinLogger.LogCategory.AnalyticsData,
                    "Analytics events not sent, keeping " + batch.size() + " for the next try", e);
        }
    }
}
