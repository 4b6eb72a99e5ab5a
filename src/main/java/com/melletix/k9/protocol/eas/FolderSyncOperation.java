/*
 * Runs one FolderSync and recovers from two server answers by running it again. A provisioning
 * error triggers ProvisionOperation and one retry. A missing or rejected sync key makes
 * parseResponse store key "0" and set resetRequested, and performOperation then runs one more full
 * sync. parseResponse saves the account after every successful parse, so a new key survives even
 * if a later step fails.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.protocol.eas.adapter.FolderSyncParser;
import com.melletix.k9.protocol.eas.adapter.WbxmlSerializer;
import com.melletix.k9.protocol.eas.listener.FolderSyncListener;

import java.io.IOException;

import okhttp3.RequestBody;

import static com.melletix.k9.protocol.eas.adapter.Tags.*;

/**
 * FolderSync with the account's hierarchy sync key. Provisions first when the server asks for it,
 * and starts over from key "0" when the server rejects the key.
 */
public class FolderSyncOperation extends EasOperation {
    private final FolderSyncListener listener;
    /**
     * Set by parseResponse and read by performOperation after execute returns. It is cleared
     * before the retry, so only one reset round runs.
     */
    private boolean resetRequested;

    public FolderSyncOperation(Context context, EasAccount account, FolderSyncListener listener) {
        super(context, account);
        this.listener = listener;
    }

    @Override
    public int performOperation() throws MessagingException {
        int result = execute();
        if (result == RESULT_PROVISIONING_ERROR) {
            int provisionResult = new ProvisionOperation(context, account).performProvision();
            // The caller sees the failed provision result, not the original provisioning error.
            if (provisionResult != RESULT_OK) {
                return provisionResult;
            }
            result = execute();
        }
        if (result == RESULT_OK && resetRequested) {
            resetRequested = false;
            result = execute();
        }
        return result;
    }

    @Override
    protected String getCommandName() {
        return "FolderSync";
    }

    @Override
    protected RequestBody getRequestBody() throws IOException {
        WbxmlSerializer s = new WbxmlSerializer();
        s.start(FOLDER_FOLDER_SYNC).data(FOLDER_SYNC_KEY, account.folderSyncKey).end().done();
        return makeRequestBody(s);
    }

    @Override
    protected int parseResponse(EasResponse response) throws IOException, CommandStatusException {
        FolderSyncParser parser = new FolderSyncParser(response.getInputStream(), listener);
        parser.parse();
        String syncKey = parser.getSyncKey();
        if (syncKey == null) {
            // Key "0" makes the next run request the whole hierarchy again.
            account.folderSyncKey = "0";
            resetRequested = true;
        } else {
            listener.onSyncCommitted();
            account.folderSyncKey = syncKey;
        }
        account.save();
        return RESULT_OK;
    }
}
