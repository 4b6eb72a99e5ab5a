/*
 * Uploads one message through AppendMessageOperation, using its Message-Id header as client ID, or
 * "unknown" when the header is absent. Authentication errors and network problems become
 * exceptions; for any other code it returns true only on RESULT_OK.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.mail.AuthenticationFailedException;
import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.eas.EasMessage;
import com.melletix.k9.protocol.eas.AppendMessageOperation;
import com.melletix.k9.protocol.eas.EasOperation;

import java.io.IOException;

class MessageAppender {
    private final Context context;
    /**
     * Passed straight to AppendMessageOperation as the account.
     */
    private final EasBackend.BackendAccount callback;

    MessageAppender(Context context, EasBackend.BackendAccount callback) {
        this.context = context;
        this.callback = callback;
    }

    public boolean appendMessage(final EasMessage message) throws MessagingException, IOException {
        String clientId = getMessageId(message);
        int result = new AppendMessageOperation(context, callback, message, clientId).performOperation();

        if (result == EasOperation.RESULT_AUTHENTICATION_ERROR) {
            throw new AuthenticationFailedException("Authentication failed");
        }

        if (result == EasOperation.RESULT_NETWORK_PROBLEM) {
            throw new IOException();
        }

        return result == EasOperation.RESULT_OK;
    }

    private String getMessageId(EasMessage message) {
        String messageId = message.getHeaders().getValue("Message-Id");
        // Every message without a Message-Id gets the same client ID, "unknown".
        return (messageId == null) ? "unknown" : messageId;
    }

}
