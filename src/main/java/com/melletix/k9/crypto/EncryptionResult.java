/*
 * Value object that an EncryptionExtractor returns for an encrypted message. Every field is final,
 * set once by the constructor and only read back through getters, so the store gets the type,
 * attachment count, preview and extra columns from one object.
 */
package com.melletix.k9.crypto;

import android.content.ContentValues;

import com.melletix.k9.message.extractors.PreviewResult;

/**
 * What the store writes for an encrypted message: the encryption type, attachment count,
 * preview, and extra column values for the messages table. The store keeps no search index, so
 * the text to search in is not kept.
 */
public class EncryptionResult {
    private final String encryptionType;
    private final int attachmentCount;
    private final PreviewResult previewResult;
    /**
     * The caller's ContentValues object itself is stored and handed back, so a later change to it
     * on either side shows through getExtraContentValues.
     */
    private final ContentValues extraContentValues;

    public EncryptionResult(String encryptionType, int attachmentCount, PreviewResult previewResult,
            String textForSearchIndex, ContentValues extraContentValues) {
        this.encryptionType = encryptionType;
        this.attachmentCount = attachmentCount;
        this.previewResult = previewResult;
        this.extraContentValues = extraContentValues;
    }

    public String getEncryptionType() {
        return encryptionType;
    }

    public int getAttachmentCount() {
        return attachmentCount;
    }

    public PreviewResult getPreviewResult() {
        return previewResult;
    }

    public ContentValues getExtraContentValues() {
        return extraContentValues;
    }
}
