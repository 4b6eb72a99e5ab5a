package com.pelmetia.mobile.analytics;

import android.app.Activity;
import android.app.Application;

import com.amplitude.api.Amplitude;
import com.amplitude.api.AmplitudeClient;
import com.pelmetia.mobile.EnvironmentConfig;
import com.pelmetia.mobile.analytics.events.AnalyticsEvent;
import com.pelmetia.mobile.analytics.events.ClientErrorEvent;
import com.pelmetia.mobile.util.EventJsonMapper;

import timber.log.Timber;

import org.json.JSONObject;

/**
 * Sends events to the Amplitude client. initialize must run before setUserId, track, logError or
 * logErrorAndFlush, since they all use amplitudeClient. The activity callbacks do nothing.
 */
public class AmplitudeAnalytics extends Analytics {

    private final Application application;
    private String userId;
    private AmplitudeClient amplitudeClient;

    public AmplitudeAnalytics(final Application application) {
        this.application = application;
    }

    @Override
    public void initialize(final String identifier) {
        // The config key passed to the client; the userId field holds the last identifier given to
        // setUserId.
        final EnvironmentConfig.Config config = EnvironmentConfig.getCurrentConfig();
        final String apiKey = config.getApiKey();
        this.amplitudeClient = Amplitude.getInstance()
                .initialize(application, apiKey)
                .setServerUrl(config.getAnalyticsUrl())
                .enableForegroundTracking(application)
                .enableLogging(false);

        // updateApiKey passes null, which rebuilds the client but skips setUserId; setUserId would
        // throw on a null identifier.
        if (identifier != null) {
            setUserId(identifier);
        }

        Timber.d("AmplitudeAnalytics.initialize()");
    }

    @Override
    public void setUserId(final String identifier) {
        // identifier must be non-null. The field starts null, so the first call always reaches the
        // client, and repeats of the same identifier are skipped.
        final boolean hasChanged = !identifier.equals(userId);
        if (hasChanged) {
            amplitudeClient.setUserId(identifier);
            userId = identifier;
        }
    }

    @Override
    public void updateApiKey() {
        Timber.d("Updating Amplitude API key");
        initialize(null);
    }

    @Override
    public void onActivityCreated(final Activity activity) {
        // no-op
    }

    @Override
    public void onActivityStarted(final Activity activity) {
        // no-op
    }

    @Override
    public void onActivityResumed(final Activity activity) {
        // no-op
    }

    @Override
    public void onActivityPaused(final Activity activity) {
        // no-op
    }

    @Override
    public void onActivityStopped(final Activity activity) {
        // no-op
    }

    @Override
    public void track(final AnalyticsEvent event) {
        final String name = event.getEventName();

        final EventProperties properties = event.build();
        final JSONObject jsonProperties = EventJsonMapper.toJson(properties);

        amplitudeClient.logEvent(name, jsonProperties);
    }

    @Override
    public void logError(final String functionName, final Throwable t) {
        // Wrapping the throwable in an event lets errors go through the same build-and-map path as
        // track.
        final ClientErrorEvent error = new ClientErrorEvent(functionName, t);

        String name = error.getEventName();

        EventProperties properties = error.build();
        final JSONObject jsonProperties = EventJsonMapper.toJson(properties);

        amplitudeClient.logEvent(name, jsonProperties);
    }

    @Override
    public void logErrorAndFlush(final String functionName, final Throwable t) {
        // The error event reaches the client before uploadEvents() is called on it.
        logError(functionName, t);

        amplitudeClient.uploadEvents();
    }
}
