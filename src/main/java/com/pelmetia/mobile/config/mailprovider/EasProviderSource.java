/*
 * Downloads the EAS providers file from the URL in the current environment config and stores it
 * under the app's files directory, where EasProviderRegistry.load reads it back. update validates
 * with EasProviderRegistry.validator before writing, so a download that fails to parse leaves the
 * previous file in place.
 */
package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import com.pelmetia.mobile.EnvironmentConfig;

import java.io.File;
import java.io.IOException;

public class EasProviderSource implements ProviderDownloader {

    public static EasProviderSource create(Context context) {
        return new EasProviderSource(context);
    }

    /**
     * Reader and writer both take this path, so changing it only here would make load ignore
     * downloads.
     */
    public static File configFile(Context context) {
        return new File(context.getFilesDir(), "providers-eas.json");
    }

    /** The context to access the file system. */
    private final Context context;

    /** Create a new instance. */
    private EasProviderSource(Context context) {
        this.context = context;
    }

    @Override
    public void update() throws IOException {
        File cacheFile = configFile(context);
        ProviderValidator validator = EasProviderRegistry.validator();
        // This blocks on network I/O, and IOException propagates to the caller.
        ProviderUpdater.create(cacheFile, validator).update(getSourceUrl());
    }

    @Override
    public String getSourceUrl() {
        return EnvironmentConfig.getCurrentConfig().getExchangeProvidersUrl();
    }
}
