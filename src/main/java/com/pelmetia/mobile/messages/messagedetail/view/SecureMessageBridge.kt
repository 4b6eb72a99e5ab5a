package com.pelmetia.mobile.messages.messagedetail.view

import android.webkit.JavascriptInterface
import com.pelmetia.mobile.analytics.Analytics
import com.pelmetia.mobile.analytics.events.ClientErrorEvent
import com.pelmetia.mobile.secure.SecureMessageLink
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch

/**
 * Exposed to WebView JavaScript. Its methods may run off the main thread, so callbacks are posted
 * to UI.
 */
class SecureMessageBridge(private val callback: SecureMessageCallback) {

    /**
     * Guarded by synchronizing on the map itself, since page calls and storeSecureMessage can come
     * from different threads.
     */
    private val embeddedSecureMessages = HashMap<Int, String>()

    @JavascriptInterface
    fun onShowSecureMessageClicked(tdfMessageNumber: String) {
        try {
            //This function is not guaranteed to be on the main UI thread, and must be called on the main UI thread, so this launches a coroutine on the main UI thread
            val messageNumber = tdfMessageNumber.toInt()
            launch(UI) {
                callback.onSecureMessageRequested(messageNumber)
            }
        } catch (e: NumberFormatException) {
            // A non-numeric message number is reported to analytics and otherwise ignored.
            Analytics.getInstance().track(ClientErrorEvent("email_read", "Invalid tdfMessageNumber", e))
        }
    }

    /**
     * @param attachmentUrl  the url of the secure attachment
     * @return true if this is a valid secure attachment link, false otherwise
     */
    @JavascriptInterface
    fun onSecureAttachmentClicked(attachmentUrl: String): Boolean {
        val attachmentLink = SecureMessageLink.parse(attachmentUrl)
        return if (attachmentLink != null) {
            // Parsing stays synchronous so the return value can tell the page whether the link was
            // handled.
            launch(UI) {callback.onSecureAttachmentRequested(attachmentLink) }
            true
        } else false
    }

    @JavascriptInterface
    fun getSecureMessage(tdfMessageNumber: String): String {
        // Only a NumberFormatException is caught here; a number not stored gives "".
        return try {
            val messageNumber = tdfMessageNumber.toInt()
            synchronized(embeddedSecureMessages) {
                embeddedSecureMessages[messageNumber] ?: ""
            }
        } catch (e: NumberFormatException) {
            Analytics.getInstance().track(ClientErrorEvent("email_read", "Invalid tdfMessageNumber", e))
            ""
        }
    }

    /**
     * A later store for the same number replaces the earlier text.
     */
    fun storeSecureMessage(messageNumber: Int, decryptedText: String) {
        synchronized(embeddedSecureMessages) {
            embeddedSecureMessages[messageNumber] = decryptedText
        }
    }
}
