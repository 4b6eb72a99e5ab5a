/*
 * Sends one outgoing message with the EAS SendMail command and asks the server to file a copy in
 * Sent Items. The request body is the message's raw MIME bytes, not WBXML. Success is judged only
 * by whether the server's answer is empty.
 */
package com.melletix.k9.protocol.eas;

import android.content.Context;

import com.melletix.k9.mail.MessagingException;
import com.melletix.k9.mail.eas.EasMessage;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Sends a message with SendMail (protocol 12.x: the MIME message as the request body); the server
 * delivers it and keeps a copy in Sent Items.
 */
public class AppendMessageOperation extends EasOperation {
    /**
     * Content type of the raw MIME body; this command does not use EasOperation's WBXML type.
     */
    private static final MediaType RFC822 = MediaType.parse("message/rfc822");

    private final EasMessage message;
    private final String clientId;

    public AppendMessageOperation(Context context, EasAccount account, EasMessage message, String clientId) {
        super(context, account);
        this.message = message;
        this.clientId = clientId;
    }

    @Override
    protected String getCommandName() {
        return "SendMail";
    }

    @Override
    protected String getCommandParameters() {
        // EasOperation.buildUrl appends this after DeviceType, which is why it starts with an
        // ampersand.
        return "&SaveInSent=T";
    }

    @Override
    protected RequestBody getRequestBody() throws IOException {
        try {
            return RequestBody.create(RFC822, message.toByteArray());
        } catch (MessagingException e) {
            // Turning the serialization failure into an IOException lets EasOperation.execute
            // catch it and report RESULT_NETWORK_PROBLEM.
            throw new IOException("Cannot write message " + clientId, e);
        }
    }

    @Override
    protected int parseResponse(EasResponse response) {
        // 12.x answers a delivered message with an empty body; anything else is an error report.
        if (!response.isEmpty()) {
            LogUtils.e("EAS", "SendMail of %s was rejected", clientId);
            return RESULT_OTHER_FAILURE;
        }
        return RESULT_OK;
    }
}
