/*
 * Holds a fixed URL and name for Retrofit's Endpoint interface and returns them unchanged.
 */
package com.pelmetia.mobile.api;

import retrofit.Endpoint;

/**
 * Simple Retrofit Endpoint implementation.
 */
public class EndpointConfig implements Endpoint {
    private String url;
    private String name;

    public EndpointConfig(String url, String name)
    {
        this.url  = url;
        this.name = name;
    }

    @Override public String getUrl()
    {
        // A null URL fails when it is first used, not at construction.
        if (url == null) {
            throw new IllegalStateException("url not set.");
        }
        return url;
    }

    @Override public String getName()
    {
        return name;
    }
}
