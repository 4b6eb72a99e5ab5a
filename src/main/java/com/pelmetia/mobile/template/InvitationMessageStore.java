/*
 * Keeps the invitation template as a UTF-8 file in the app's private files directory, the same
 * path TemplateLoader reads through its fallback loader. save overwrites that file and clear
 * deletes it.
 */
package com.pelmetia.mobile.template;

import android.content.Context;

import com.pelmetia.mobile.analytics.CrashReporter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

/** Stores updated invitation template. */
public class InvitationMessageStore {
    private final Context context;

    public static InvitationMessageStore create(Context context) {
        return new InvitationMessageStore(context);
    }

    public static File getMessageFile(Context context) {
        File filesDir = context.getFilesDir();
        File file = new File(filesDir, "pelmetia_invitation_message.tmplt");
        return file;
    }

    private InvitationMessageStore(Context context) {
        this.context = context;
    }


    /**
     * Saves and overwrites invitation message template.
     * @param template Source text of the invitation message template.
     * @return True if saving was successful.
     */
    public boolean save(String template) {
        File file = getMessageFile(context);
        try {
            Sink sink = openSink(file);
            // Closing the buffered sink flushes the text and closes the underlying file sink.
            try (BufferedSink buffer = Okio.buffer(sink)) {
                buffer.writeUtf8(template);
            }
            return true;
        } catch (IOException e) {
            CrashReporter.getInstance().logException(e);
            return false;
        }
    }

    protected Sink openSink(File file) throws FileNotFoundException {
        return Okio.sink(file);
    }

    /**
     * Clears and removes saved message.
     */
    public void clear() {
        File file = getMessageFile(context);
        // The delete result is ignored, so clearing when no file exists does nothing.
        file.delete();
    }
}
