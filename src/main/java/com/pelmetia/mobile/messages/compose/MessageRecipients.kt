package com.pelmetia.mobile.messages.compose

import com.melletix.k9.mail.Address
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.internet.MimeMessage

/**
 * Builds an outgoing message for the given recipients and reports the outcome to the registered
 * callback.
 */
interface MessageRecipients {
    fun send()

    fun addCallback(callback: RecipientsCallback)

    fun removeCallback(callback: RecipientsCallback)

    fun setTo(to: List<Address>): MessageRecipients

    fun setCc(cc: List<Address>): MessageRecipients

    fun setBcc(bcc: List<Address>): MessageRecipients

    interface RecipientsCallback {
        fun onMessageReady(message: MimeMessage, isDraft: Boolean)

        fun onError(error: MessagingException)
    }
}
