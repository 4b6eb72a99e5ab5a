/*
 * Holds one file to send as an attachment, with its name, MIME type and size. getSourceProvider
 * lets the upload code open the file as an Okio source each time it needs the bytes.
 */
package com.pelmetia.mobile.secure;

import java.io.File;
import java.io.FileNotFoundException;

import okio.Okio;
import okio.Source;

public class Attachment {

    private final String name;

    private final String mimeType;

    private final Long size;

    private final File file;

    public Attachment(String name, String mimeType, Long size, File file) {
        this.name = name;
        this.mimeType = mimeType;
        this.size = size;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Long getSize() {
        return size;
    }

    public SourceProvider getSourceProvider() {
        return new SourceProvider() {
            @Override
            public Source openSource() throws FileNotFoundException {
                // Okio.source throws FileNotFoundException here if the file is missing when the
                // source is opened, not when the Attachment is built.
                return Okio.source(file);
            }
        };
    }
}
