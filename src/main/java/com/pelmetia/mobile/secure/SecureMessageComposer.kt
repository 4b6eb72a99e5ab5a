/*
 * Collects the parts of a secure email through setters and the recipient lists through setTo,
 * setCc and setBcc, then send() builds and sends it on a background thread through
 * SecureMessageSender. Back on the UI thread, the outcome becomes either a MimeMessage or a
 * MessagingException, held in resultMessage or error until a callback is attached. deliverResult
 * hands that outcome to the callback once and then clears both the outcome and the callback, so a
 * caller must call addCallback again before each later send to hear back. The lock guards only the
 * callback reference.
 */
package com.pelmetia.mobile.secure

import android.content.Context
import com.melletix.k9.Account
import com.melletix.k9.Identity
import com.melletix.k9.mail.Address
import com.melletix.k9.mail.Message
import com.melletix.k9.mail.MessagingException
import com.melletix.k9.mail.internet.MimeMessage
import com.pelmetia.mobile.api.dto.SecurityOptions
import com.pelmetia.mobile.common.exception.CksMessagingException
import com.pelmetia.mobile.messages.compose.MessageRecipients
import com.pelmetia.mobile.messages.compose.MessageRecipients.RecipientsCallback
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg
import java.io.IOException

class SecureMessageComposer(private val context: Context) : MessageRecipients {
    private var callback: RecipientsCallback? = null

    /**
     * Pending outcome of the last send(). At most one of this and error is non-null after send()
     * maps the result, and deliverResult clears whichever one it delivers.
     */
    private var resultMessage: MimeMessage? = null
    private var error: MessagingException? = null

    private var account: Account? = null
    private var identity: Identity? = null
    private var subject: String? = null
    private var inReplyTo: String? = null
    private var references: String? = null
    private var showReplyChain: Boolean = false
    private var forward: Boolean = false
    private var originalMessage: Message? = null
    private var originalSecureContent: SecureContentInfo? = null
    private var body: String? = null
    private var footer: String? = null
    private var securityOptions: SecurityOptions? = null
    private var attachments: List<Attachment> = emptyList()
    private var signatureHtml: String? = null

    private val lock = Object() // synchronize calls to Callback

    private var to: List<Address> = emptyList()
    private var cc: List<Address> = emptyList()
    private var bcc: List<Address> = emptyList()

    fun setAccount(account: Account?) { this.account = account }
    fun setIdentity(identity: Identity?) { this.identity = identity }
    fun setSubject(subject: String?) { this.subject = subject }
    fun setInReplyTo(inReplyTo: String?) { this.inReplyTo = inReplyTo }
    fun setReferences(references: String?) { this.references = references }
    fun setShowReplyChain(showReplyChain: Boolean) { this.showReplyChain = showReplyChain }
    fun setForward(forward: Boolean) { this.forward = forward }
    fun setOriginalMessage(originalMessage: Message?) { this.originalMessage = originalMessage }
    fun setOriginalSecureContent(originalSecureContent: SecureContentInfo?) { this.originalSecureContent = originalSecureContent }
    fun setBody(body: String?) { this.body = body }
    fun setFooter(footer: String?) { this.footer = footer }
    fun setSecurityOptions(securityOptions: SecurityOptions?) { this.securityOptions = securityOptions }
    fun setAttachments(attachments: List<Attachment>) { this.attachments = attachments }
    fun setSignatureHtml(signatureHtml: String?) { this.signatureHtml = signatureHtml }

    override fun send() {
        launch(UI) {
            // Resetting both fields first drops any outcome an earlier send() left undelivered.
            resultMessage = null
            error = null
            // Any exception from building becomes UNKNOWN_ERROR, including the
            // NullPointerException from a missing required field.
            val result = try {
                bg { buildSecureEmail() }.await()
            } catch (e: Exception) {
                SecureSendResult.failure(SecureSendResultCode.UNKNOWN_ERROR)
            }

            // A CKS_ERROR keeps its cksError inside a CksMessagingException. Every other
            // non-success code becomes a plain MessagingException naming that code.
            if (result.resultCode == SecureSendResultCode.SUCCESS) {
                resultMessage = result.message
            } else if (result.resultCode == SecureSendResultCode.CKS_ERROR) {
                error = CksMessagingException(result.cksError)
            } else {
                error = MessagingException("Error building secure email: ${result.resultCode}")
            }
            deliverResult()

        }
    }

    override fun addCallback(callback: RecipientsCallback) {
        synchronized(lock) {
            this.callback = callback
        }
        // An outcome that finished while no callback was attached is delivered now.
        if (resultMessage != null || error != null) deliverResult()
    }

    /**
     * Clears whatever callback is set, whichever callback is passed in.
     */
    override fun removeCallback(callback: RecipientsCallback) {
        synchronized(lock) {
            this.callback = null
        }
    }

    private fun deliverResult() {
        // With no callback attached this returns early and leaves the outcome in place, so
        // addCallback can deliver it later.
        val callback = synchronized(lock) {
            callback
        } ?: return

        val resultMessage = resultMessage
        val error = error
        if (resultMessage != null) {
            // The second argument is always false here.
            callback.onMessageReady(resultMessage, false)
            this.resultMessage = null
        } else if (error != null) {
            callback.onError(error)
            this.error = null
        }

        // The callback is detached after one delivery, so it receives at most one outcome.
        synchronized(lock) {
            this.callback = null
        }
    }

    /**
     * Account, identity, subject, body and securityOptions must be set, or the non-null
     * assertions throw NullPointerException on the background thread, which send() reports as an
     * unknown error.
     */
    @Throws(MessagingException::class, IOException::class)
    private fun buildSecureEmail(): SecureSendResult {
        // Copies the current field values into a new SecureMessageSender. A read receipt is never
        // requested, and the recipient lists are passed as arrays.
        val composer = SecureMessageSender(context)
                .setAccount(account!!)
                .setIdentity(identity!!)
                .setToRecipients(to.toTypedArray())
                .setCcRecipients(cc.toTypedArray())
                .setBccRecipients(bcc.toTypedArray())
                .setSubject(subject!!)
                .setRequestReadReceipt(false)
                .setInReplyTo(inReplyTo)
                .setReferences(references)
                .setShowReplyChain(showReplyChain)
                .setForward(forward)
                .setOriginalMessage(originalMessage)
                .setEntryProvider(originalSecureContent)
                .setBody(body!!)
                .setFooter(footer)
                .setSecurityOptions(securityOptions!!)
                .setAttachments(attachments)
                .setSignatureHtml(signatureHtml)

        // Exceptions from the sender propagate to send(), which reports them as UNKNOWN_ERROR.
        return composer.send()
    }

    /**
     * Each recipient setter replaces the whole list and returns this for chaining.
     */
    override fun setTo(to: List<Address>): MessageRecipients {
        this.to = to
        return this
    }
    override fun setCc(cc: List<Address>): MessageRecipients {
        this.cc = cc
        return this
    }
    override fun setBcc(bcc: List<Address>): MessageRecipients {
        this.bcc = bcc
        return this
    }
}
