package com.pelmetia.mobile.config.mailprovider;

import com.pelmetia.mobile.analytics.CrashReporter;

import java.io.File;
import java.io.IOException;

/** A service that manages the downloaded providers file. */
class ProviderUpdater {

    /**
     * Create a new service instance.
     *
     * @param cacheFile A file to store the downloaded contents.
     * @param validator Used to check downloaded contents for errors.
     */
    public static ProviderUpdater create(File cacheFile, ProviderValidator validator) {
        ProviderFetcher fetcher = com.melletix.k9.DI.get(ProviderFetcher.class);
        ProviderFileWriter writer = ProviderFileWriter.create(cacheFile);
        return new ProviderUpdater(fetcher, validator, writer);
    }

    /** The service that downloads the providers file. */
    private final ProviderFetcher fetcher;

    /** The validator to check the downloaded contents. */
    private final ProviderValidator validator;

    /** The file writer to store the downloaded providers. */
    private final ProviderFileWriter writer;

    private ProviderUpdater(ProviderFetcher fetcher, ProviderValidator validator,
            ProviderFileWriter writer) {
        this.fetcher = fetcher;
        this.validator = validator;
        this.writer = writer;
    }

    /**
     * Download contents from the server, validate it and write it to disk.
     *
     * <p>This service stores the contents only if it can be fully validated. Invalid or partial
     * contents are discarded.</p>
     *
     * @param url The location of the providers file.
     * @throws IOException In case of various network problems.
     */
    public void update(String url) throws IOException {
        // Network failures throw out of update. A failed response returns quietly and leaves the
        // stored file untouched.
        FetchResult result = fetcher.fetch(url);
        if (result.isAbsent()) {
            return;
        }

        String content = result.getContent();
        // Validating before writing means only content that parsed is written to the file
        // CachedProviderSource reads first.
        if (!isValid(content, url)) {
            return;
        }

        writer.write(content);
    }

    /**
     * Prevents incomplete and invalid downloads to result in broken providers files.
     *
     * @param content The body of the downloaded file.
     * @param url The location of the downloaded file. This is used in the error report.
     * @return <tt>true</tt> if the content can be fully loaded into memory.
     */
    private boolean isValid(String content, String url) {
        // Catches Exception rather than JSONException, because validators also throw
        // RuntimeException and PatternSyntaxException.
        try {
            validator.validate(content);
            return true;
        } catch (Exception e) {
            // Report the invalid download.
            CrashReporter.getInstance().logException("Invalid providers file: " + url, e);
            return false;
        }
    }
}
