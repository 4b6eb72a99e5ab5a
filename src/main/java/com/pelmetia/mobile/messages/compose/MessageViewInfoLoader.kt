/*
 * Loads a stored message by reference and decides whether it should be shown as a secure message.
 * The account is resolved from the reference's UUID, and the message is loaded through the
 * controller and turned into view info. The account's security store is then asked about the same
 * folder and uid. Only when the store reports secure content and a text/html part exists is that
 * part parsed. In every other case the plain result is returned, so this loader never yields
 * Empty.
 */
package com.pelmetia.mobile.messages.compose

import com.melletix.k9.Preferences
import com.melletix.k9.controller.MessageReference
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.internet.MessageExtractor
import com.melletix.k9.mail.internet.MimeUtility
import com.melletix.k9.mailstore.MessageViewInfoExtractor
import com.pelmetia.mobile.mailstore.MessageSecurityStoreFactory
import com.pelmetia.mobile.secure.SecureMessageParser

class MessageViewInfoLoader(
    private val preferences: Preferences,
    private val controller: MessagingController,
    private val messageViewInfoExtractor: MessageViewInfoExtractor,
    private val securityStoreFactory: MessageSecurityStoreFactory
) {
    /**
     * The annotation exposes MessagingException to Java callers as a checked exception.
     */
    @Throws(MessagingException::class)
    fun loadMessageView(messageReference: MessageReference): MessageLoadResult {
        val account = preferences.getAccount(messageReference.accountUuid)
        val message = controller.loadMessage(account, messageReference.folderServerId, messageReference.uid)
        val messageViewInfo = messageViewInfoExtractor.extractMessageForView(message, null, false)

        val folderServerId = messageReference.folderServerId
        val messageServerId = messageReference.uid

        // A fresh security store is built from the account on every call; the security lookup uses
        // the same folder id and uid that loaded the message.
        val securityStore = securityStoreFactory.createSecurityStore(account)
        val securityInfo = securityStore.getSecurityInfo(folderServerId, messageServerId)
        val messageIsPelmetiaSecure = securityInfo.containsSecureMessages

        return if (messageIsPelmetiaSecure) {
            // Only the first text/html part is parsed; a message flagged secure but lacking such a
            // part falls back to RegularMessageSuccess.
            val messageBodyPart = MimeUtility.findFirstPartByMimeType(message, "text/html")
            if (messageBodyPart != null) {
                val htmlEmail = SecureMessageParser.parse(MessageExtractor.getTextFromPart(messageBodyPart))
                MessageLoadResult.SecureMessageSuccess(messageViewInfo, htmlEmail)
            } else {
                MessageLoadResult.RegularMessageSuccess(messageViewInfo)
            }
        } else {
            MessageLoadResult.RegularMessageSuccess(messageViewInfo)
        }
    }
}
