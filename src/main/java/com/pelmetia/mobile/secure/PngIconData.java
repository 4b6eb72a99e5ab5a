package com.pelmetia.mobile.secure;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import okio.ByteString;

/**
 * File-type icons for the attachment block of an outgoing secure email. Each icon is a small
 * square of one colour, given as a PNG data URI so the mail carries it inline.
 */
public final class PngIconData {

    private static final int ICON_SIZE = 16;

    private static final String AUDIO = solidPngDataUri(0x8E44AD);
    private static final String DEFAULT = solidPngDataUri(0x7F8C8D);
    private static final String IMAGE = solidPngDataUri(0x27AE60);
    private static final String SPREADSHEET = solidPngDataUri(0x1E7145);
    private static final String PRESENTATION = solidPngDataUri(0xD35400);
    private static final String WORD_PROCESSING = solidPngDataUri(0x2962FF);
    private static final String PDF = solidPngDataUri(0xC0392B);
    private static final String TEXT = solidPngDataUri(0x546E7A);
    private static final String VIDEO = solidPngDataUri(0x6C3483);
    private static final String ZIP = solidPngDataUri(0x795548);

    private PngIconData() {
    }

    /** Audio. */
    public static String getPngIconOne() {
        return AUDIO;
    }

    /** Any other type. */
    public static String getPngIconTwo() {
        return DEFAULT;
    }

    /** Image. */
    public static String getPngIconThree() {
        return IMAGE;
    }

    /** Spreadsheet. */
    public static String getPngIconFour() {
        return SPREADSHEET;
    }

    /** Presentation. */
    public static String getPngIconFive() {
        return PRESENTATION;
    }

    /** Word processing. */
    public static String getPngIconSix() {
        return WORD_PROCESSING;
    }

    /** PDF. */
    public static String getPngIconSeven() {
        return PDF;
    }

    /** Text. */
    public static String getPngIconEight() {
        return TEXT;
    }

    /** Video. */
    public static String getPngIconNine() {
        return VIDEO;
    }

    /** Zip archive. */
    public static String getPngIconTen() {
        return ZIP;
    }

    /**
     * Builds an RGB PNG of ICON_SIZE x ICON_SIZE pixels, all of the given colour (0xRRGGBB).
     */
    private static String solidPngDataUri(int rgb) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            for (int y = 0; y < ICON_SIZE; y++) {
                // Filter type "none" starts every scanline.
                deflater.write(0);
                for (int x = 0; x < ICON_SIZE; x++) {
                    deflater.write((rgb >> 16) & 0xFF);
                    deflater.write((rgb >> 8) & 0xFF);
                    deflater.write(rgb & 0xFF);
                }
            }
            deflater.close();

            ByteArrayOutputStream header = new ByteArrayOutputStream();
            DataOutputStream headerData = new DataOutputStream(header);
            headerData.writeInt(ICON_SIZE);
            headerData.writeInt(ICON_SIZE);
            headerData.writeByte(8); // bit depth
            headerData.writeByte(2); // colour type: RGB
            headerData.writeByte(0); // compression
            headerData.writeByte(0); // filter
            headerData.writeByte(0); // no interlace

            ByteArrayOutputStream png = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(png);
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            writeChunk(out, "IHDR", header.toByteArray());
            writeChunk(out, "IDAT", pixels.toByteArray());
            writeChunk(out, "IEND", new byte[0]);
            out.flush();

            return "data:image/png;base64," + ByteString.of(png.toByteArray()).base64();
        } catch (IOException e) {
            // Only in-memory streams are written.
            throw new AssertionError(e);
        }
    }

    private static void writeChunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] typeBytes = type.getBytes("US-ASCII");
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);

        out.writeInt(data.length);
        out.write(typeBytes);
        out.write(data);
        out.writeInt((int) crc.getValue());
    }
}
