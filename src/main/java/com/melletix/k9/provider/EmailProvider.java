/*
 * Serves stored mail to other components through a read-only ContentProvider. Both URI kinds
 * resolve their account from the uuid segment through databaseOf. query filters the messages
 * table, while getType and openFile share findAttachment, which loads the stored raw message,
 * parses it and picks an attachment by position. openFile copies the decoded attachment into a
 * cache file and returns a read-only descriptor for it.
 */
package com.melletix.k9.provider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.melletix.k9.Account;
import com.melletix.k9.DI;
import com.melletix.k9.Preferences;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.Part;
import com.melletix.k9.mail.internet.MessageExtractor;
import com.melletix.k9.mail.internet.MimeMessage;
import com.melletix.k9.mail.internet.MimeUtility;
import com.melletix.k9.mailstore.LockableDatabase;
import com.melletix.k9.mailstore.LocalStoreProvider;

/**
 * Read access to stored mail for the app's screens:
 * <ul>
 * <li>{@code account/<uuid>/messages}: rows of the messages table (deleted and placeholder
 * rows left out) with the caller's projection, selection and order;</li>
 * <li>{@code attachment/<uuid>/<message id>/<index>}: the decoded bytes of an attachment.</li>
 * </ul>
 */
public class EmailProvider extends ContentProvider {
    public static final String AUTHORITY = "com.melletix.pelmetia.k9.provider.email";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    /**
     * Builds the four segments that findAttachment expects; for example, account abc, message 42
     * and index 0 give the path attachment/abc/42/0.
     */
    public static Uri getAttachmentUri(String accountUuid, long messageId, int index) {
        return CONTENT_URI.buildUpon().appendPath("attachment").appendPath(accountUuid)
                .appendPath(Long.toString(messageId)).appendPath(Integer.toString(index)).build();
    }

    @Override
    public boolean onCreate() {
        // No setup is needed here; each call looks up its account's database on demand.
        return true;
    }

    private LockableDatabase databaseOf(String accountUuid) throws MessagingException {
        // The account is looked up on every call; an unknown uuid becomes a MessagingException,
        // which each caller converts to its own exception type.
        Account account = DI.get(Preferences.class).getAccount(accountUuid);
        if (account == null) {
            throw new MessagingException("No account " + accountUuid);
        }
        return DI.get(LocalStoreProvider.class).getLocalStore(account).getDatabase();
    }

    @Override
    public Cursor query(Uri uri, final String[] projection, final String selection, final String[] selectionArgs,
            final String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // Only account/<uuid>/messages is accepted here; attachment URIs and anything else throw
        // IllegalArgumentException.
        if (segments.size() != 3 || !"account".equals(segments.get(0)) || !"messages".equals(segments.get(2))) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        try {
            // The cursor is returned out of the callback, so the caller is responsible for closing
            // it.
            return databaseOf(segments.get(1)).execute(false, new LockableDatabase.DbCallback<Cursor>() {
                @Override
                public Cursor doDbWork(SQLiteDatabase db) {
                    // The caller's selection is wrapped in parentheses so that an OR inside it
                    // cannot escape the filter; for example, "a OR b" becomes empty = 0 AND
                    // deleted = 0 AND (a OR b).
                    String where = "empty = 0 AND deleted = 0" + (selection != null ? " AND (" + selection + ")" : "");
                    return db.query("messages", projection, where, selectionArgs, null, null, sortOrder);
                }
            });
        } catch (MessagingException e) {
            throw new IllegalStateException("Unable to query " + uri, e);
        }
    }

    private Part findAttachment(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        if (segments.size() != 4 || !"attachment".equals(segments.get(0))) {
            throw new FileNotFoundException("Unknown URI " + uri);
        }
        final long messageId = Long.parseLong(segments.get(2));
        int index = Integer.parseInt(segments.get(3));
        try {
            byte[] data = databaseOf(segments.get(1)).execute(false, new LockableDatabase.DbCallback<byte[]>() {
                @Override
                public byte[] doDbWork(SQLiteDatabase db) {
                    // Only the first matching row is used; its data column holds the whole raw
                    // message.
                    Cursor cursor = db.query("message_contents", new String[] { "data" }, "message_id = ?",
                            new String[] { Long.toString(messageId) }, null, null, null);
                    try {
                        // When there is no row, the result is null, which is turned into a
                        // FileNotFoundException below.
                        return cursor.moveToFirst() ? cursor.getBlob(0) : null;
                    } finally {
                        cursor.close();
                    }
                }
            });
            if (data == null) {
                throw new FileNotFoundException("Message content not stored");
            }
            MimeMessage message = MimeMessage.parseMimeMessage(new java.io.ByteArrayInputStream(data));
            List<Part> attachments = MessageExtractor.collectAttachments(message);
            // index 0 is the first part that collectAttachments returns; a negative or too-large
            // index fails.
            if (index < 0 || index >= attachments.size()) {
                throw new FileNotFoundException("No attachment " + index);
            }
            return attachments.get(index);
        } catch (MessagingException | IOException e) {
            // Every parse or database failure reaches the caller as a FileNotFoundException
            // carrying only the message text.
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            // Returns null for anything findAttachment rejects, including message-list URIs and
            // missing attachments.
            return findAttachment(uri).getMimeType();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Part part = findAttachment(uri);
        File directory = new File(getContext().getCacheDir(), "attachments");
        // The directory is created on first use.
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // The name is the hex form of the URI's hash, so the same URI always reuses and overwrites
        // one file; a hash of -1 gives the name ffffffff.
        File file = new File(directory, Integer.toHexString(uri.toString().hashCode()));
        // decodeBody undoes the part's transfer encoding; both streams are closed before the
        // descriptor is opened.
        try (InputStream in = MimeUtility.decodeBody(part.getBody()); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } catch (MessagingException | IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        // The file is opened read-only whatever mode the caller asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Writes are rejected for every URI.
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Read only");
    }
}
