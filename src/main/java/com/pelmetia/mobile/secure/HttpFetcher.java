/*
 * Runs blocking HTTP GET requests through one shared OkHttp client and returns the response body,
 * either read fully into memory or as an open stream that the caller then reads.
 */
package com.pelmetia.mobile.secure;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.pelmetia.mobile.HttpClientHolder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.ByteString;
import timber.log.Timber;

public class HttpFetcher {
    /**
     * Created once when the class loads; newBuilder keeps the shared client's connection pool and
     * changes only the two timeouts.
     */
    private static OkHttpClient client = HttpClientHolder.getClient().newBuilder()
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    public static ByteString fetchBytes(String url) throws IOException {
        Request req = new Request.Builder().url(url).build();
        Response res = client.newCall(req).execute();
        // The status code is only logged, so a non-2xx response still hands its body back.
        Timber.d("Service returned response code: %d", res.code());
        return res.body().source().readByteString();
    }

    public static BufferedSource fetchStream(String url) throws IOException {
        Request req = new Request.Builder().url(url).build();
        Response res = client.newCall(req).execute();
        Timber.d("Service returned response code: %d", res.code());
        return res.body().source();
    }
}
