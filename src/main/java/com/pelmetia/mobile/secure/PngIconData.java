package com.pelmetia.mobile.secure;

/**
 * File-type icons for the attachment block of an outgoing secure email. Each icon is a small
 * 16x16 square of one colour, given as a PNG data URI so the mail carries it inline.
 */
public final class PngIconData {

    private static final String PREFIX = "data:image/png;base64,";
    private static final String AUDIO = PREFIX // #8E44AD
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPoc1lLEmIY1TCqYfhqAAB+Zn8QJ7ckdAAAAABJRU5ErkJggg==";
    private static final String DEFAULT = PREFIX // #7F8C8D
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOo7+klCTGMahjVMHw1AADZoJgQdxixHAAAAABJRU5ErkJggg==";
    private static final String IMAGE = PREFIX // #27AE60
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mNQX5dAEmIY1TCqYfhqAAANxzUQl+2PGAAAAABJRU5ErkJggg==";
    private static final String SPREADSHEET = PREFIX // #1E7145
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOQK3QlCTGMahjVMHw1AACPDNQB4yqFZgAAAABJRU5ErkJggg==";
    private static final String PRESENTATION = PREFIX // #D35400
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mO4HMJAEmIY1TCqYfhqAACojCcQ/+2WMwAAAABJRU5ErkJggg==";
    private static final String WORD_PROCESSING = PREFIX // #2962FF
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPQTPpPEmIY1TCqYfhqAACgVooQBuXkfAAAAABJRU5ErkJggg==";
    private static final String PDF = PREFIX // #C0392B
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mM4YKlNEmIY1TCqYfhqAADSQSQQyZC0RAAAAABJRU5ErkJggg==";
    private static final String TEXT = PREFIX // #546E7A
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mMIyasiCTGMahjVMHw1AADZXTwQm0OPxQAAAABJRU5ErkJggg==";
    private static final String VIDEO = PREFIX // #6C3483
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mPIMWkmCTGMahjVMHw1AACeIyMQTjk+ZAAAAABJRU5ErkJggg==";
    private static final String ZIP = PREFIX // #795548
            + "iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR42mOoDPUgCTGMahjVMHw1AAD89xYQdzG8aQAAAABJRU5ErkJggg==";

    private PngIconData() {
    }

    /** Audio. */
    public static String getAudioIcon() {
        return AUDIO;
    }

    /** Any other type. */
    public static String getDefaultIcon() {
        return DEFAULT;
    }

    /** Image. */
    public static String getImageIcon() {
        return IMAGE;
    }

    /** Spreadsheet. */
    public static String getSpreadsheetIcon() {
        return SPREADSHEET;
    }

    /** Presentation. */
    public static String getPresentationIcon() {
        return PRESENTATION;
    }

    /** Word processing. */
    public static String getWordProcessingIcon() {
        return WORD_PROCESSING;
    }

    /** PDF. */
    public static String getPdfIcon() {
        return PDF;
    }

    /** Text. */
    public static String getTextIcon() {
        return TEXT;
    }

    /** Video. */
    public static String getVideoIcon() {
        return VIDEO;
    }

    /** Zip archive. */
    public static String getZipIcon() {
        return ZIP;
    }
}
