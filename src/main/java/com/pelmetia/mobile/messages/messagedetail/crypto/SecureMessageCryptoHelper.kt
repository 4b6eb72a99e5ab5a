/*
 * Decrypts a secure message once on a background thread and caches the view result, handing it to
 * a callback that can be detached and reattached, for example across view recreation. Later
 * requests to render an embedded TDF entry or to fetch an attachment launch in the UI context, do
 * their heavy work with bg, and then rewrite the cached display HTML with Jsoup, so a reattached
 * callback sees the current page. All fields are read and written from UI-context coroutines.
 * decryptMessage must run first, because the other operations quietly do nothing until result
 * holds a display result.
 */
package com.pelmetia.mobile.messages.messagedetail.crypto

import android.os.Parcelable
import com.melletix.k9.mail.Message
import com.pelmetia.mobile.analytics.events.MessageTimingTracker
import com.pelmetia.mobile.secure.DisplayState
import com.pelmetia.mobile.secure.RenderResult
import com.pelmetia.mobile.secure.SecureAttachmentResolver
import com.pelmetia.mobile.secure.SecureMessageLink
import com.pelmetia.mobile.secure.SecureMessageRenderer
import com.pelmetia.mobile.secure.ViewResult
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import timber.log.Timber

class SecureMessageCryptoHelper(
    private val secureEmailDecrypter: SecureMessageRenderer,
    private val secureAttachmentManager: SecureAttachmentResolver,
    private val viewSecureEmailTracker: MessageTimingTracker
) {
    /**
     * Tracks only the initial decryption. The TDF and attachment coroutines are not stored, so
     * cancel does not stop them.
     */
    private var job: Job? = null
    /**
     * Nothing resets this flag, so after cancel the main result is never delivered, even to a
     * callback that is reattached later.
     */
    private var cancelled: Boolean = false

    /**
     * A non-null value means decryption has already started for this instance. Later calls must
     * pass an equal message.
     */
    private var message: Message? = null
    private var callback: SecureMessageCallback? = null
    /**
     * Null until the first decryption finishes. After that, each HTML rewrite replaces it with an
     * updated copy.
     */
    private var result: ViewResult? = null
    private var parcelableState: Parcelable? = null

    fun decryptMessage(message: Message, callback: SecureMessageCallback, parcelableState: Parcelable?) {
        // A repeat call does not start a second decryption; it only swaps in the new callback.
        // Passing a different message throws AssertionError.
        if (this.message != null) {
            reattachCallback(message, callback)
            return
        }

        this.message = message
        this.callback = callback
        this.parcelableState = parcelableState
        // bg runs the decryption off the main thread, and await resumes in the UI context, so
        // result is assigned and delivered on the main thread.
        job = launch(UI) {
            result = bg {
                secureEmailDecrypter.decryptMessage(message, viewSecureEmailTracker)
            }.await()
            deliverCachedResult()
        }
    }

    fun cancel() {
        // The callback is cleared before the job is cancelled, so a result finishing in between
        // has nowhere to go.
        detachCallback()
        cancelled = true
        job?.cancel()
        job = null
    }

    fun detachCallback() {
        this.callback = null
    }

    private fun reattachCallback(message: Message, callback: SecureMessageCallback) {
        if (message != this.message) {
            throw AssertionError("Callback may only be reattached for the same message!")
        }

        this.callback = callback
        // If decryption is still running, the launched coroutine delivers to whichever callback is
        // attached when it finishes.
        if (result != null) {
            Timber.d("Returning cached result to reattached callback")
            deliverCachedResult()
        }
    }

    private fun deliverCachedResult() {
        if (cancelled) {
            return
        }

        // Without a callback the result stays cached until one is reattached
        callback?.run {
            result?.let {
                onResult(it)
            } ?: throw IllegalStateException("deliverResult() called with no result!")
        } ?: Timber.d("Keeping crypto helper result in queue for later delivery")
    }

    fun decryptTdfMessage(tdfMessageNumber: Int) {
        launch(UI) {
            // Returns silently when no result exists yet or the result is not a display result.
            val displayResult = result as? ViewResult.Display ?: return@launch
            val secureEmail = displayResult.secureEmail
            val secureMessageEntry =
                secureEmail.entries.first { it.messageId == tdfMessageNumber }
            // This is a reference comparison, so it is true only when the entry is the same object
            // as the primary secure message.
            val isFirstSecureMessage = secureEmail.secureMessage === secureMessageEntry
            val decryptedSecureMessage = bg {
                secureEmailDecrypter.createEntryView(secureMessageEntry, isFirstSecureMessage)
            }.await()
            // The cached HTML is updated before the callback is told, so a callback reattached
            // later gets HTML with this entry already embedded.
            replaceDecryptionResult { html ->
                embedDecryptedMessage(html, tdfMessageNumber, decryptedSecureMessage)
            }

            callback?.onTdfMessageRendered(tdfMessageNumber, decryptedSecureMessage.html)
        }
    }

    fun decryptAttachment(attachmentLink: SecureMessageLink) {
        launch(UI) {
            val attachmentTdoId = attachmentLink.tdoId

            replaceDecryptionResult { html ->
                markAttachmentLoading(html, attachmentTdoId)
            }

            // The callback's onAttachmentDecrypting fires right away. The decrypting-state rewrite is
            // launched separately and may finish after it; the final rewrite below waits for it.
            var decryptingRewrite: Job? = null
            val secureAttachmentResult = secureAttachmentManager.resolveAttachment(attachmentLink,
                object : com.pelmetia.mobile.secure.ResultCallback {
                    // This may run while resolveAttachment is still working. It starts the
                    // decrypting rewrite as its own coroutine and notifies the callback at once.
                    override fun onResult(attachmentTdoId: String) {
                        decryptingRewrite = launch(UI) {
                            replaceDecryptionResult { html ->
                                markAttachmentDecrypting(html, attachmentTdoId)
                            }
                        }
                        callback?.onAttachmentDecrypting(attachmentTdoId)
                    }
                }
            )

            // Each rewrite copies result, suspends in bg, and then assigns its copy, so the last
            // assignment wins. Without this join, a late decrypting rewrite could overwrite the
            // final state.
            decryptingRewrite?.join()
            replaceDecryptionResult { html ->
                if (secureAttachmentResult is DisplayState.Failure) {
                    markAttachmentError(html, attachmentTdoId, secureAttachmentResult.errorMessage,
                        secureAttachmentResult.allowRetry)
                } else {
                    resetAttachmentState(html, attachmentTdoId)
                }
            }

            callback?.onAttachmentStateChanged(attachmentTdoId, secureAttachmentResult)
        }
    }

    // Rewrites the HTML of the cached display result in the background
    private suspend fun replaceDecryptionResult(block: (String) -> String) {
        val previousSecureEmailDecryptionResult = result as? ViewResult.Display ?: return
        this.result = bg {
            previousSecureEmailDecryptionResult.copy(html = block(previousSecureEmailDecryptionResult.html))
        }.await()
    }

    private fun embedDecryptedMessage(html: String, tdfMessageNumber: Int, decryptedContent: RenderResult): String {
        val document = Jsoup.parse(html)

        // Selects the element that has both the matching data-message-id and the embedded-message
        // class.
        document.select("[data-message-id=$tdfMessageNumber].pelmetia-embedded-secure-message").first()
            .html(decryptedContent.html)

        return document.html()
    }

    /**
     * Each state helper removes the other three state classes and adds its own, so one state class
     * remains on the attachment.
     */
    private fun resetAttachmentState(html: String, attachmentTdoId: String): String =
        updateAttachmentElement(html, attachmentTdoId) { attachment ->
            attachment.removeClass("pelmetia-attachment-loading")
            attachment.removeClass("pelmetia-attachment-decrypting")
            attachment.removeClass("pelmetia-attachment-error")
            attachment.addClass("pelmetia-attachment-default")
        }

    private fun markAttachmentLoading(html: String, attachmentTdoId: String): String =
        updateAttachmentElement(html, attachmentTdoId) { attachment ->
            attachment.removeClass("pelmetia-attachment-default")
            attachment.removeClass("pelmetia-attachment-decrypting")
            attachment.removeClass("pelmetia-attachment-error")

            attachment.addClass("pelmetia-attachment-loading")
        }

    private fun markAttachmentDecrypting(html: String, attachmentTdoId: String): String =
        updateAttachmentElement(html, attachmentTdoId) { attachment ->
            attachment.removeClass("pelmetia-attachment-default")
            attachment.removeClass("pelmetia-attachment-loading")
            attachment.removeClass("pelmetia-attachment-error")
            attachment.addClass("pelmetia-attachment-decrypting")
        }

    private fun markAttachmentError(html: String, attachmentTdoId: String,
                                    errorMessage: String, allowRetry: Boolean): String =
        updateAttachmentElement(html, attachmentTdoId) { attachment ->
            attachment.removeClass("pelmetia-attachment-default")
            attachment.removeClass("pelmetia-attachment-loading")
            attachment.removeClass("pelmetia-attachment-decrypting")
            attachment.addClass("pelmetia-attachment-error")
            // The retry marker is switched on or off each time the error state is applied, so it
            // reflects the latest failure.
            if (allowRetry) {
                attachment.addClass("pelmetia-attachment-error-allow-retry")
            } else {
                attachment.removeClass("pelmetia-attachment-error-allow-retry")
            }

            attachment.selectFirst(".pelmetia-attachment-error-text").text(errorMessage)
        }

    // Matches the attachment by its TDO id attribute or by the text of its link
    private fun updateAttachmentElement(html: String, attachmentTdoId: String,
                                        update: (Element) -> Unit): String {
        val document = Jsoup.parse(html)
        val elements = document.select(".pelmetia-attachment")
        // Only the first matching attachment is changed. If nothing matches, the HTML is returned
        // unchanged apart from Jsoup re-serialization.
        elements.find { attachmentElement ->
            attachmentElement.attr("data-tdo-id") == attachmentTdoId ||
            attachmentElement.selectFirst(".pelmetia-attachment-link")?.text() == attachmentTdoId
        }?.let(update)
        // Jsoup.parse wraps fragments in html, head and body, so the returned string is a full
        // document.
        return document.html()
    }
}
