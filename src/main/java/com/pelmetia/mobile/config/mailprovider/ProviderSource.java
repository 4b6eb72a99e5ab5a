package com.pelmetia.mobile.config.mailprovider;

/**
 * Abstraction of a provider settings backing file.
 *
 * <p>This interface is used to read the file contents into memory.</p>
 */
interface ProviderSource {

    /**
     * Read file contents.
     *
     * @return The entire file as {@link String}.
     */
    String load();
}
