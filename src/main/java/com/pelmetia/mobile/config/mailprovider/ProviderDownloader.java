package com.pelmetia.mobile.config.mailprovider;

import java.io.IOException;

/**
 * Abstraction of a provider settings backing file.
 *
 * <p>This interface is used to write the contents of the file.</p>
 */
public interface ProviderDownloader {

    /** Download a new copy and store it. */
    void update()  throws IOException;

    /** Return source URL for the registry. */
    String getSourceUrl();
}
