/*
 * Callback interface receiving one mail Message per onMessage call.
 */
package com.melletix.k9.backend.api;

import com.melletix.k9.mail.Message;

public interface MessageListener {
    void onMessage(Message message);
}
