/*
 * Implements MessageRetrievalListener by writing a debug log line through Timber, tagged with the
 * app's package name, for each message an EAS sync starts and finishes, and one with the total at
 * the end. It changes no state. The package name is read once, from the Context passed to the
 * constructor.
 */
package com.melletix.k9.backend.eas;

import android.content.Context;

import com.melletix.k9.mail.Message;
import com.melletix.k9.mail.message.MessageRetrievalListener;

import timber.log.Timber;

/**
 * Logs the messages an EAS sync receives.
 */
public class EasMessageListener implements MessageRetrievalListener {
    private final String packageName;

    public EasMessageListener(Context context) {
        this.packageName = context.getPackageName();
    }

    @Override
    public void messageStarted(String uid, int number, int ofTotal) {
        Timber.tag(packageName).d("EAS_Sync: receiving message %s (#%d)", uid, number);
    }

    @Override
    public void messageFinished(Message message, int number, int ofTotal) {
        Timber.tag(packageName).d("EAS_Sync: received message %s (#%d)", message.getUid(), number);
    }

    @Override
    public void messagesFinished(int total) {
        Timber.tag(packageName).d("EAS_Sync: %d messages received", total);
    }
}
