package com.pelmetia.mobile.config.mailprovider;

import java.io.File;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;

/** A service that writes the downloaded and validated provider file. */
class ProviderFileWriter {

    public static ProviderFileWriter create(File cacheFile) {
        return new ProviderFileWriter(cacheFile);
    }

    /** The file where downloaded content is stored. */
    private final File file;

    private ProviderFileWriter(File file) {
        this.file = file;
    }

    /**
     * Writes the content as UTF-8. The sink is closed in finally so the file is released even when
     * writing fails.
     */
    public void write(String content) throws IOException {
        BufferedSink sink = Okio.buffer(Okio.sink(file));
        try {
            sink.writeUtf8(content);
        } finally {
            sink.close();
        }
    }
}
