/*
 * Callbacks through which a retrieval reports progress: per message, with its position out of a
 * total, and once with the final total.
 */
package com.melletix.k9.mail.message;

import com.melletix.k9.mail.Message;

/**
 * Receives messages while a fetch or sync retrieves them.
 */
public interface MessageRetrievalListener {
    void messageStarted(String uid, int number, int ofTotal);

    void messageFinished(Message message, int number, int ofTotal);

    void messagesFinished(int total);
}
