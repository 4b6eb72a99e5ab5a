/*
 * Reads one asset bundled with the application into a string, decoding it as UTF-8, so it can
 * serve as a provider source. A read failure becomes an unchecked exception rather than a null
 * result.
 */
package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSource;
import okio.Okio;

/**
 * A {@link ProviderSource} backed by an asset.
 *
 * <p>This implementation reads from an asset in the application APK.</p>
 */
class AssetProviderSource implements ProviderSource {

    private final Context context;
    private final String assetPath;

    public AssetProviderSource(Context context, String assetPath) {
        this.context = context;
        this.assetPath = assetPath;
    }

    @Override
    public String load() {
        try {
            InputStream is = context.getAssets().open(assetPath);
            try {
                BufferedSource source = Okio.buffer(Okio.source(is));
                return source.readUtf8();
            } finally {
                is.close();
            }
        } catch (IOException e) {
            // Because the exception is unchecked, load never returns null, and an unreadable asset
            // reaches the caller as a failure.
            throw new RuntimeException("Error while loading provider settings", e);
        }
    }
}
