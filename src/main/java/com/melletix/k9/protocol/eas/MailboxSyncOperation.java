/*
 * Builds and sends an EAS Sync request that fetches specific items from one mailbox, then parses
 * the reply. execute first rejects a mailbox whose sync key is empty or "0", then hands over to
 * the EasOperation base class, whose request-body and response hooks this class overrides.
 * getRequestBody wraps one collection, written by writeSyncRequest, inside SYNC and
 * SYNC_COLLECTIONS. parseResponse feeds the reply stream to a SyncParser along with the mailbox
 * server id and both listeners, and keeps the folder statuses the parser reports.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;
import android.text.TextUtils;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.message.MessageRetrievalListener;
import com.melletix.k9.protocol.eas.listener.FolderListener;
import com.melletix.k9.protocol.eas.adapter.Parser;
import com.melletix.k9.protocol.eas.adapter.SyncParser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

public class MailboxSyncOperation extends EasOperation{
	  private final EasMailbox mailbox;
	    private final List<String> serverIds;
	    private final FolderListener listener;
	    private final MessageRetrievalListener messageListener;
	    /**
	     * Replaced by the parser's map after a parse that returns normally; until then it is an
	     * empty map.
	     */
	    private Map<String, Integer> folderStatuses = new HashMap<String, Integer>();

	    public MailboxSyncOperation(Context context, EasAccount account, EasMailbox mailbox,
	            List<String> serverIds, FolderListener listener, MessageRetrievalListener messageListener) {
	        super(context, account);
	        this.mailbox = mailbox;
	        this.serverIds = serverIds;
	        this.listener = listener;
	        this.messageListener = messageListener;
	    }
	    
	    @Override
	    public int execute() throws MessagingException{
	    	 String syncKey = this.mailbox.syncKey;
	         // A mailbox without a valid sync key cannot be synced
	         if (TextUtils.isEmpty(syncKey) || syncKey.equals("0")) {
	             // An empty key and the key "0" are both refused with an unchecked exception, so
	             // no request goes out for them.
	             throw new IllegalStateException("Tried to sync mailbox " + mailbox.serverId +
	                     " with invalid mailbox sync key");
	         }

	         return super.execute();
	    }

	    @Override
	    protected String getCommandName() {
	        return "Sync";
	    }

	    @Override
	    protected okhttp3.RequestBody getRequestBody() throws IOException {
	        WbxmlSerializer s = new WbxmlSerializer();

	        s.start(SYNC).start(SYNC_COLLECTIONS);

	        // A single collection is written.
	        writeSyncRequest(s, 1, this.serverIds);

	        // The two end calls close SYNC_COLLECTIONS and SYNC; they balance only because
	        // writeSyncRequest closes every element it opens.
	        s.end().end().done();
	        return makeRequestBody(s);
	    }

	    private void writeSyncRequest(WbxmlSerializer s, int collectionId, List<String> idsToFetch)
	            throws IOException {
	        final String syncKey = mailbox.syncKey;
	        final String serverId = mailbox.serverId;
	        s.start(SYNC_COLLECTION);

	        // Protocol versions below 12.1 also get the numeric collection id.
	        if (getProtocolVersion() < 12.1) {
	            s.data(SYNC_CLASS, EasUtils.intToString(collectionId));
	        }

	        s.data(SYNC_SYNC_KEY, syncKey);
	        s.data(SYNC_COLLECTION_ID, serverId);

	        // Both version checks compare a floating-point value, so 12.0 writes SYNC_CLASS,
	        // GET_CHANGES and the body preference, 12.1 and above drop SYNC_CLASS, and anything
	        // below 12.0 writes only SYNC_CLASS.
	        if (getProtocolVersion() >= 12.0) {
	            s.data(SYNC_GET_CHANGES, "0");
	        }

	        // Write the options block
	        s.start(SYNC_OPTIONS);
	        s.data(SYNC_MIME_SUPPORT, "2");

	        if (getProtocolVersion() >= 12.0) {
	            s.start(BASE_BODY_PREFERENCE);
	            s.data(BASE_TYPE, "4");
	            s.end();
	        }

	        s.end();

	        // One fetch entry per requested server id
	        s.start(SYNC_COMMANDS);
	        // An empty list still writes an empty SYNC_COMMANDS element; a null list throws
	        // NullPointerException here.
	        for (String serverIdToFetch : idsToFetch) {
	            s.start(SYNC_FETCH).data(SYNC_SERVER_ID, serverIdToFetch).end();
	        }

	        // Closes SYNC_COMMANDS, then SYNC_COLLECTION.
	        s.end().end();
	    }

	    @Override
	    protected int parseResponse(EasResponse response) throws IOException, CommandStatusException {
	        int result = RESULT_OK;
	        try {
	            SyncParser p = new SyncParser(response.getInputStream(), mailbox.serverId,
	                    this.listener, this.messageListener);
	            p.parse();

	            // Reached only when parse returns normally; after either caught exception
	            // folderStatuses keeps its previous map.
	            folderStatuses = p.getFolderStatuses();
	        } catch (Parser.EmptyStreamException e) {
	            // If there's no content at all, don't worry about it
	        } catch (FolderSyncRequiredException e) {
	            // A folder-sync-required signal becomes RESULT_PROVISIONING_ERROR instead of
	            // propagating, while an empty stream leaves result at RESULT_OK.
	            result = RESULT_PROVISIONING_ERROR;
	        }

	        return result;
	    }
}
