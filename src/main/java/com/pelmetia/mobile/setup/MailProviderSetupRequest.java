/*
 * Refreshes the mail-provider configuration from two sources, `MailProvidersSource` and then
 * `EasProviderSource`, as a RoboSpice request that returns no data. RoboSpice calls
 * `loadDataFromNetwork` off the main thread, and it delegates to `loadProviders`. Each update runs
 * inside its own try/catch, so a failure in the first source never stops the second.
 */
package com.pelmetia.mobile.setup;

import android.content.Context;

import com.octo.android.robospice.request.SpiceRequest;
import com.pelmetia.mobile.analytics.CrashReporter;
import com.pelmetia.mobile.config.mailprovider.EasProviderSource;
import com.pelmetia.mobile.config.mailprovider.MailProvidersSource;
import com.pelmetia.mobile.config.mailprovider.ProviderDownloader;

import timber.log.Timber;

import java.io.IOException;

public class MailProviderSetupRequest extends SpiceRequest<Void> {
    private final Context appContext;

    @Override
    public Void loadDataFromNetwork() throws Exception {
        return loadProviders();
    }

    public MailProviderSetupRequest(Context context) {
        super(Void.class);
        // Only the application context is kept, so a queued or running request does not hold on to
        // the Activity that created it.
        appContext = context.getApplicationContext();
    }

    public Void loadProviders() {
        downloadProvider(MailProvidersSource.create(appContext));
        downloadProvider(EasProviderSource.create(appContext));
        return null;
    }

    private void downloadProvider(ProviderDownloader downloader) {
        try {
            downloader.update();
        } catch (IOException exception) {
            // I/O failures are logged with the source URL and swallowed. Any other exception goes
            // to the crash reporter instead, and in both cases the caller sees a normal return.
            Timber.e(exception, "Error downloading %s", downloader.getSourceUrl());
        } catch (Exception exception) {
            CrashReporter.getInstance().logException(exception);
        }
    }
}
