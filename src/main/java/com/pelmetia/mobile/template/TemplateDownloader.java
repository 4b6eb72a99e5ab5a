package com.pelmetia.mobile.template;

import android.content.Context;

import com.pelmetia.mobile.HttpClientHolder;

import java.io.File;
import java.io.IOException;

import okhttp3.v;
import okhttp3.x;
import okhttp3.z;

/** Downloads a message template from a HTTP endpoint. */
public class TemplateDownloader {

    private static TemplateDownloader instance;
    private v httpClient;

    /**
     * Synchronized so that concurrent first calls build only one client and cache. Later calls
     * ignore the given context.
     */
    public static synchronized TemplateDownloader getInstance(Context context) {
        if (instance == null) {
            v client = buildHttpClient(context);
            instance = new TemplateDownloader(client);
        }
        return instance;
    }

    private static v buildHttpClient(Context context) {
        File cacheDir = getCacheDirectory(context);
        // Responses are cached in the "templates" subfolder of the app cache directory.
        okhttp3.c_2 cache = new okhttp3.c_2(cacheDir, 1038336L);
        return HttpClientHolder.getClient().z()
                .a(cache)
                .a();
    }

    /**
     * Creates the folder when it is missing and throws if that fails, so the cache is never built
     * on an absent directory.
     */
    private static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "templates");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                throw new RuntimeException("Could not create cache directory: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    protected TemplateDownloader(v httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Downloads given resource and returns its content.
     * @param url URL of the resource to download.
     * @return Textual content of the resource.
     * @throws TemplateDownloadException if the response is not successful.
     */
    public String download(String url) throws IOException {
        x request = new x.a_2()
                .a(url)
                .b();
        z response = httpClient
                .a(request).a();
        if (!response.d()) {
            throw new TemplateDownloadException("Error while downloading template. Response code: " + response.c());
        }
        return response.h().f();
    }

    /**
     * Extends IOException, so callers that handle IOException also catch failed responses.
     */
    public static class TemplateDownloadException extends IOException {
        public TemplateDownloadException(String msg) {
            super(msg);
        }
    }

}
