/*
 * Pairs a preview type with its text; only TEXT results carry text, and the type converts to and
 * from the lowercase string stored in the database.
 */
package com.melletix.k9.message.extractors;

/**
 * The preview line of a message and what kind of preview it is.
 */
public class PreviewResult {
    public enum PreviewType {
        NONE, TEXT, ENCRYPTED, ERROR;

        /**
         * The US locale keeps the stored value independent of the device language, e.g. TEXT is
         * stored as text.
         */
        public String toDatabaseValue() {
            return name().toLowerCase(java.util.Locale.US);
        }

        /**
         * Maps null or any unknown string to NONE instead of throwing, e.g. encrypted gives
         * ENCRYPTED and foo gives NONE.
         */
        public static PreviewType fromDatabaseValue(String value) {
            if (value == null) {
                return NONE;
            }
            try {
                return valueOf(value.toUpperCase(java.util.Locale.US));
            } catch (IllegalArgumentException e) {
                return NONE;
            }
        }
    }

    private final PreviewType previewType;
    private final String previewText;

    private PreviewResult(PreviewType previewType, String previewText) {
        this.previewType = previewType;
        this.previewText = previewText;
    }

    public static PreviewResult text(String previewText) {
        return new PreviewResult(PreviewType.TEXT, previewText);
    }

    public static PreviewResult encrypted() {
        return new PreviewResult(PreviewType.ENCRYPTED, null);
    }

    public static PreviewResult none() {
        return new PreviewResult(PreviewType.NONE, null);
    }

    public PreviewType getPreviewType() {
        return previewType;
    }

    public boolean isPreviewTextAvailable() {
        return previewType == PreviewType.TEXT;
    }

    /**
     * Throws for every type but TEXT, so callers check isPreviewTextAvailable first.
     */
    public String getPreviewText() {
        if (!isPreviewTextAvailable()) {
            throw new IllegalStateException("Preview is not available");
        }
        return previewText;
    }
}
