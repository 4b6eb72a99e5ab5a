package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import com.pelmetia.mobile.analytics.CrashReporter;

import java.io.File;
import java.io.IOException;

import okio.BufferedSource;
import okio.Okio;

/**
 * A {@link ProviderSource} backed by a downloaded file, falling back to a static asset.
 */
class CachedProviderSource implements ProviderSource {

    /**
     * Create a {@link ProviderSource} instance.
     *
     * @param context The context of the application.
     * @param assetPath The asset path of the static fallback.
     * @param cacheFile A file containing a downloaded copy of the same providers content.
     * @return An instance reading the file first. If the file doesn't exist or can't be read,
     *         then the asset is used instead.
     */
    public static ProviderSource create(Context context, String assetPath, File cacheFile) {
        // Only the application context is kept, so this source never holds on to an activity.
        context = context.getApplicationContext();
        ProviderSource assetSource = new AssetProviderSource(context, assetPath);
        return new CachedProviderSource(cacheFile, assetSource);
    }

    /** The updated source that gets downloaded from the server. */
    private final File cacheFile;

    /** The fallback static source. */
    private final ProviderSource fallback;

    /** Constructor internally used by {@link #create(Context, String, File)}. */
    private CachedProviderSource(File cacheFile, ProviderSource fallback) {
        this.cacheFile = cacheFile;
        this.fallback = fallback;
    }

    @Override
    public String load() {
        // The cache file is not validated here. ProviderUpdater writes it only after its content
        // has parsed successfully.
        if (cacheFile.exists()) {
            String configFromFile = readCacheFile(cacheFile);
            // A null read means the file could not be read. Fall back to the bundled asset, which
            // throws if it also cannot be read.
            if (configFromFile != null) {
                return configFromFile;
            }
        }

        return fallback.load();
    }

    /** Read the contents of the downloaded cache file, or <tt>null</tt> if it can't be read. */
    private String readCacheFile(File cacheFile) {
        try {
            BufferedSource source = Okio.buffer(Okio.source(cacheFile));
            try {
                return source.readUtf8();
            } finally {
                // Closed in finally so the file handle is released even when reading fails.
                source.close();
            }
        } catch (IOException e) {
            // Read errors are reported, not rethrown, so loading can still succeed from the asset.
            CrashReporter.getInstance().logException(e);
            return null;
        }
    }
}
