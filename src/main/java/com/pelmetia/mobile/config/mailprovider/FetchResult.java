package com.pelmetia.mobile.config.mailprovider;

/**
 * The result of a successful or failed download from a server.
 *
 * <p>Success, in this case, simply refers to the server responding <em>something</em>.
 * The content may or may not be valid.</p>
 */
class FetchResult {

    /** The downloaded content or <tt>null</tt>. */
    private String content;

    /** Create a successful result from a response to a download. */
    public static FetchResult of(String content) {
        return new FetchResult(content);
    }

    /** Create a failed result. */
    public static FetchResult empty() {
        return new FetchResult(null);
    }

    private FetchResult(String content) {
        this.content = content;
    }

    /**
     * Get the downloaded content from a successful response.
     *
     * @throws IllegalStateException if the download failed.
     */
    public String getContent() {
        // Callers must check isAbsent() first, because reading an empty result throws.
        if (isAbsent()) {
            throw new IllegalStateException(
                    "Contents are only available when successfully downloaded from server");
        }
        return content;
    }

    /** <tt>true</tt> if the download failed. */
    public boolean isAbsent() {
        // A null content is the only failure marker. Any non-null body counts as success, even one
        // that later fails to parse.
        return content == null;
    }
}
