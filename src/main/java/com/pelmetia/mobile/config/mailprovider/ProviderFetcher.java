package com.pelmetia.mobile.config.mailprovider;

import android.content.Context;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** A service that downloads the provider settings from the server. */
class ProviderFetcher {

    /**
     * Decorate an HTTP client with an HTTP cache.
     *
     * @param context The context can be an application context.
     * @param client The base client.
     * @return The client with an added HTTP cache.
     */
    public static OkHttpClient withCache(Context context, OkHttpClient client) {
        // Upper bound of the HTTP cache, in bytes.
        long defaultMaxCacheSize = 5191680L;

        // Throws RuntimeException when the cache directory cannot be created.
        File directory = cacheDirectory(context);
        Cache cache = new Cache(directory, defaultMaxCacheSize);
        // The base client is left unchanged. The returned copy adds only the cache.
        return client.newBuilder().cache(cache).build();
    }

    /** The directory where downloaded provider files are stored. */
    private static File cacheDirectory(Context context) {
        File directory = new File(context.getCacheDir(), "providers");
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new RuntimeException("Could not create cache directory: "
                        + directory.getAbsolutePath());
            }
        }
        return directory;
    }

    /** The HTTP client used for downloading the provider files. */
    private OkHttpClient client;

    /** Create a new {@linkplain ProviderFetcher instance}. */
    ProviderFetcher(OkHttpClient client) {
        this.client = client;
    }

    /**
     * Connect to the server and download the providers file.
     *
     * @param url The location of the providers file.
     * @return A {@link FetchResult} instance, empty if the server response wasn't usable.
     * @throws IOException In case of various network problems.
     */
    public FetchResult fetch(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();

        // execute() runs the call synchronously, so fetch must run off the main thread. Network
        // failures surface as IOException.
        Response response = client.newCall(request).execute();
        // Unusable responses give an empty result instead of throwing, so the updater keeps the
        // existing file.
        if (!response.isSuccessful()) {
            response.close();
            return FetchResult.empty();
        }

        if (response.body() == null) {
            response.close();
            return FetchResult.empty();
        }

        return FetchResult.of(response.body().string());
    }
}
