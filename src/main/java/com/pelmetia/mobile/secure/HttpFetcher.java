package com.pelmetia.mobile.secure;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import com.pelmetia.mobile.HttpClientHolder;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;
import okio.ByteString;
import util.logging.Logger;

public class HttpFetcher {
    /**
     * Created once when the class loads and shared by both fetch methods. Both settings are 30
     * seconds.
     */
    private static OkHttpClient client = HttpClientHolder.getClient().z()
            .b(30, TimeUnit.SECONDS)
            .c(30, TimeUnit.SECONDS)
            .a();

    public static ByteString fetchBytes(String url) throws IOException {
        Request req = new Request.Builder().a(url).b();
        Response res = client.newCall(req).a();
        // The response code is only logged. A non-success status does not raise an exception here.
        Logger.debug("Service returned response code: %d", res.c());
        return res.h().c().p();
    }

    public static BufferedSource fetchStream(String url) throws IOException {
        Request req = new Request.Builder().a(url).b();
        Response res = client.newCall(req).a();
        Logger.debug("Service returned response code: %d", res.c());
        return res.h().c();
    }
}
