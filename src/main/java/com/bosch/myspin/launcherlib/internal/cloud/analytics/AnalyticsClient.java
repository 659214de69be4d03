package com.bosch.myspin.launcherlib.internal.cloud.analytics;

import android.content.Context;
import android.util.Log;

import com.bosch.myspin.keyboardlib.ControllerAccess;
import com.bosch.myspin.keyboardlib.CloudException2;
import com.bosch.myspin.keyboardlib.CloudServiceProvider;
import com.bosch.myspin.keyboardlib.LiveServiceFactory;
import com.bosch.myspin.launcherlib.LauncherManager;
import com.bosch.myspin.launcherlib.LauncherService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsEvent;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.AnalyticsService;
import com.bosch.softtec.cloud.client.sdk.myspin.analytics.EventType;

/**
 * Concrete implementation of the Analytics-Client, that allows to transmit analytics event.
 */
public class AnalyticsClient {
    private CloudServiceProvider connector;

    /**
     * Constructor of the {@link AnalyticsClient}.
     *
     * @param context the application-context.
     */
    public AnalyticsClient(final Context context) {
        connector = LiveServiceFactory.getInstance(context);
    }

    /**
     * Starts the AnalyticsService of the cloud SDK.
     */
    void startAnalyticsService() {
        try {
            // The service is only fetched here and the result is discarded. A failure is logged,
            // and sendEvent fetches the service again for every event.
            connector.getService(AnalyticsService.class);
        } catch (CloudException2 cause) {
            Log.w("MySpin:AnalyticsClient",  "Can't start the AnalyticsService.", cause);
        }
    }

    /**
     * Sends an {@link AnalyticsEvent} to the AnalyticsService of the cloud SDK, if the launcher is enabled.
     *
     * @param event The {@code AnalyticsEvent} to be sent.
     */
    public void sendEvent(final AnalyticsEvent event) {
        // Unless the launcher's keyboard status is ENABLED, the event is dropped without any log.
        if (LauncherManager.getInstance().getLauncher().getKeyboardStatus() == LauncherService.AppStatus.ENABLED) {
            try {
                // The SDK version is overwritten with the connected SDK's version only for
                // protocol-connection events and for app ids containing this prefix. Other events
                // keep the version they came with.
                if (event != null && event.getAppId() != null &&
                        (EventType.PROTOCOL_CONNECTION.equals(event.getEventType()) || event.getAppId().contains("com.bosch.myspin"))) {
                    event.setSdkVersion(ControllerAccess.getPrivateController().getCurrentConnection().getSdkInfo().getVersion());
                }
                connector.getService(AnalyticsService.class).sendEvent(event);
            } catch (CloudException2 cause) {
                Log.e("MySpin:AnalyticsClient",  "Can't send the AnalyticsEvent.", cause);
            }
        }
    }
}
