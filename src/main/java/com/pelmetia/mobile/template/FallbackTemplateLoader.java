package com.pelmetia.mobile.template;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.Reader;

/** Loads the invitation template from a file, or from another loader if the file doesn't exist. */
public class FallbackTemplateLoader implements com.samskivert.mustache.Mustache.TemplateLoader {
    private final File file;
    private final com.samskivert.mustache.Mustache.TemplateLoader fallback;

    public FallbackTemplateLoader(File file, com.samskivert.mustache.Mustache.TemplateLoader fallback) {
        this.file = file;
        this.fallback = fallback;
    }

    /**
     * Returns a reader for the content of the file,
     * or, if the file doesn't exist, the reader of the fallback loader.
     * @param templateName name of the requested template; only the invitation message is known.
     */
    @Override
    public Reader getTemplate(String templateName) throws Exception {
        // Any other name throws an unchecked exception, so this loader serves only the invitation
        // template.
        if (!"pelmetia_invitation_message".equals(templateName)) {
            throw new RuntimeException("Unknown template requested: " + templateName);
        }
        // Existence is checked on every call, so a file saved or cleared later takes effect on the
        // next read.
        return (file.exists()) ? new FileReader(file) : fallback.getTemplate(templateName);
    }

    public String readContent() throws Exception {
        // The reader is closed even if copying fails.
        Reader reader = getTemplate("pelmetia_invitation_message");
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            org.apache.commons.io.IOUtils.copy(reader, bout);
            return new String(bout.toByteArray(), org.apache.commons.io.Charsets.UTF_8);
        } finally {
            reader.close();
        }
    }

}
