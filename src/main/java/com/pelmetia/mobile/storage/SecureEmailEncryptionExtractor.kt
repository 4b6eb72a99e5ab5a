package com.pelmetia.mobile.storage

import android.content.ContentValues
import com.melletix.k9.crypto.EncryptionExtractor
import com.melletix.k9.crypto.EncryptionResult
import com.melletix.k9.mail.Message
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.Part
import com.melletix.k9.mail.internet.MessageExtractor
import com.melletix.k9.mail.internet.MimeUtility
import com.melletix.k9.message.extractors.AttachmentCounter
import com.melletix.k9.message.extractors.MessagePreviewCreator
import com.melletix.k9.message.extractors.PreviewResult
import com.pelmetia.mobile.secure.SecureMessageParser

class SecureEmailEncryptionExtractor(private val messagePreviewCreator: MessagePreviewCreator) : EncryptionExtractor {
    @Throws(MessagingException::class)
    override fun extractEncryption(message: Message): EncryptionResult? {
        // Only the first text/html part is parsed; a message with none, or whose text cannot be
        // extracted, gets no result.
        val messagePart: Part = MimeUtility.findFirstPartByMimeType(message, "text/html")
                ?: return null

        val messageBody = MessageExtractor.getTextFromPart(messagePart)
                ?: return null

        val secureContentInfo = SecureMessageParser.parse(messageBody)

        // Messages without secure content get no encryption result
        val containsSecureMessages = secureContentInfo.containsSecureMessages()
        // containsSecureMessages is true for secure content and false for non-secure content, so
        // only messages with secure content produce a result.
        if (!containsSecureMessages) {
            return null
        }

        val secureEmail = secureContentInfo.isSecureEmail

        val messageValues = ContentValues().apply {
            put("tdf_secure_message", if (secureEmail) 1 else 0)
            // containsSecureMessages is always true at this point, so this column is always 1.
            put("contains_secure_messages", if (containsSecureMessages) 1 else 0)
            put("policy_uuid", secureContentInfo.policyUuid)
        }

        // Secure emails get an encrypted preview, so their body text is not used; other messages
        // get a normal preview.
        val previewResult = if (secureEmail) {
            PreviewResult.encrypted()
        } else {
            messagePreviewCreator.createPreview(message)
        }

        // "pelmetia" is the same encryption_type value that migration 65 backfills for existing
        // rows.
        return EncryptionResult(
            "pelmetia",
            AttachmentCounter.newInstance().getAttachmentCount(message),
            previewResult,
            secureContentInfo.searchTokens,
            messageValues
        )
    }
}
