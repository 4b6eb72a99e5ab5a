package com.pelmetia.mobile.config.mailprovider;

/** Used to check if the downloaded provider contents are valid. */
interface ProviderValidator {

    /**
     * Check if the content is in a usable state.
     *
     * @param content The downloaded content or content from local file storage.
     * @throws RuntimeException In case of any error.
     */
    void validate(String content);
}
