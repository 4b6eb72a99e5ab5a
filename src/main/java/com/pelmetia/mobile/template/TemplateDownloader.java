/*
 * Fetches a template's text over HTTP through one shared OkHttp client. That client is derived
 * from the app-wide client but has its own disk cache in the templates folder of the cache
 * directory. getInstance lazily builds the singleton under a class lock, so the Context passed on
 * later calls is ignored. download runs the request synchronously and turns any non-success status
 * into a TemplateDownloadException.
 */
package com.pelmetia.mobile.template;

import android.content.Context;

import com.pelmetia.mobile.HttpClientHolder;

import java.io.File;
import java.io.IOException;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** Downloads a message template from a HTTP endpoint. */
public class TemplateDownloader {

    private static TemplateDownloader instance;
    private OkHttpClient httpClient;

    public static synchronized TemplateDownloader getInstance(Context context) {
        if (instance == null) {
            OkHttpClient client = buildHttpClient(context);
            instance = new TemplateDownloader(client);
        }
        return instance;
    }

    private static OkHttpClient buildHttpClient(Context context) {
        File cacheDir = getCacheDirectory(context);
        // The second argument is the cache's maximum size in bytes; responses may be served from
        // this cache when HTTP caching headers allow.
        Cache cache = new Cache(cacheDir, 1038336L);
        return HttpClientHolder.getClient().newBuilder()
                .cache(cache)
                .build();
    }

    private static File getCacheDirectory(Context context) {
        File dir = new File(context.getCacheDir(), "templates");
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                // Failure to create the folder surfaces as an unchecked exception from
                // getInstance.
                throw new RuntimeException("Could not create cache directory: " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    protected TemplateDownloader(OkHttpClient httpClient) {
        this.httpClient = httpClient;
    }

    /**
     * Downloads given resource and returns its content.
     * @param url URL of the resource to download.
     * @return Textual content of the resource.
     * @throws TemplateDownloadException if the response is not successful.
     */
    public String download(String url) throws IOException {
        Request request = new Request.Builder()
                .url(url)
                .build();
        Response response = httpClient
                .newCall(request).execute();
        // isSuccessful holds only for 2xx codes. The response is closed before throwing, and
        // TemplateDownloadException is an IOException, so callers catching IOException also handle
        // it.
        if (!response.isSuccessful()) {
            response.close();
            throw new TemplateDownloadException("Error while downloading template. Response code: " + response.code());
        }
        return response.body().string();
    }

    public static class TemplateDownloadException extends IOException {
        public TemplateDownloadException(String msg) {
            super(msg);
        }
    }

}
