/*
 * Turns a mail message into a ViewResult by taking its first text/html part and parsing it with
 * SecureMessageParser. It then either decrypts the whole body or decrypts one embedded secure
 * block inside otherwise ordinary HTML. On success, the decrypted HTML is parsed with Jsoup, the
 * first nested secure element is swapped for a message button, and MessageHtmlRenderer produces
 * the final markup. On failure, the renderer sends an access-denied analytics event where it
 * applies and maps the SecureResult to either a ViewResult or an inline HTML error fragment.
 * createEntryView runs the same decrypt-and-render steps for a single entry and returns a
 * RenderResult instead.
 */
package com.pelmetia.mobile.secure

import com.melletix.k9.mail.Message
import com.melletix.k9.mail.internet.MessageExtractor
import com.melletix.k9.mail.internet.MimeUtility
import com.pelmetia.mobile.analytics.Analytics
import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.analytics.events.ViewAccessDeniedEvent
import com.pelmetia.mobile.messages.messagedetail.html.MessageHtmlRenderer
import org.jsoup.Jsoup
import org.jsoup.nodes.Document

/**
 * Holds no state of its own beyond the four injected collaborators, so each call's result depends
 * only on its arguments and what those collaborators return.
 */
class SecureMessageRenderer(
        private val secureMessageDecrypter: ContractDecryptor,
        private val integrityChecker: SecureStatusFactory,
        private val htmlProcessor: MessageHtmlRenderer,
        private val htmlFragmentProvider: EmbeddedMessageRenderer
) {

    /**
     * Generate a result describing how the email should be shown to the user.
     *
     * @param message an email belonging to the user's mailbox
     * @param decryptionListener listener handed to the decrypter
     * @return UI-relevant information about the message
     */
    fun decryptMessage(message: Message, decryptionListener: DecryptionListener): ViewResult {
        // Any exception thrown while extracting, parsing, decrypting or rendering, including from
        // the private helpers below, is logged to the crash reporter and becomes GeneralError
        // instead of propagating.
        return try {
                // A message without a text/html part is never treated as secure. The return leaves
                // the whole function.
                val rawBody = MimeUtility.findFirstPartByMimeType(message, "text/html")
                        ?: return ViewResult.NotSecureMessage
                val html = MessageExtractor.getTextFromPart(rawBody)
                val parsedEmail = SecureMessageParser.parse(html)

                // Only an email with at least one secure message goes further; isSecureEmail then
                // picks between replacing the whole body with decrypted text and filling just the
                // embedded element inside bodyHtml.
                if (parsedEmail.containsSecureMessages()) {
                    if (parsedEmail.isSecureEmail) {
                        decryptWholeBody(message, parsedEmail, decryptionListener)
                    } else {
                        decryptEmbedded(parsedEmail, decryptionListener)
                    }
                } else {
                    ViewResult.NotSecureMessage
                }
            } catch (e: Exception) {
                CrashReporter.getInstance().logException(e)
                ViewResult.GeneralError
            }
    }

    fun createEntryView(secureMessageEntry: SecureMessage, isFirstSecureMessage: Boolean): RenderResult {
        // Only the first secure message is wrapped in the embedded-message frame; with
        // isFirstSecureMessage false, a rendered preview or error fragment passes through
        // unchanged.
        val wrap = { result: String ->
            if (isFirstSecureMessage) {
                htmlFragmentProvider.renderEmbeddedMessage(result)
            } else {
                result
            }
        }

        // Calls decrypt without a listener, unlike the two private view paths, which forward the
        // caller's listener.
        val result = secureMessageDecrypter.decrypt(secureMessageEntry)
        return if (result is SecureResult.Success) {
            val doc = Jsoup.parse(result.decryptedText)
            // Runs before renderPreview, so a secure element nested in the decrypted text is shown
            // as its message button rather than its original inner HTML.
            replaceEmbeddedFragment(doc)
            RenderResult.RenderSuccess(wrap(htmlProcessor.renderPreview(doc)), result.contract)
        } else {
            // Passes false for embed, while decryptWholeBody passes true; decryptEmbedded sends no
            // access-denied event at all.
            reportAccessDenied(result, secureMessageEntry.uuid, false)
            // Unlike decryptWholeBody, every failure here, including IoError and Cancelled,
            // becomes an HTML fragment through describeError.
            RenderResult.RenderFailure(wrap(describeError(result, secureMessageEntry.messageId.toString())))
        }
    }

    /**
     * The decrypted text becomes the entire displayed body, and this is the only path that also
     * returns the contract URL and an integrity status.
     */
    private fun decryptWholeBody(message: Message, parsedEmail: SecureContentInfo, listener: DecryptionListener?): ViewResult {
        val secureMessageEntry = parsedEmail.secureMessage

        val result = secureMessageDecrypter.decrypt(secureMessageEntry, listener)

        return if (result is SecureResult.Success) {
            val contract = result.contract
            val contractUrl = result.contractUrl

            val decryptedText = result.decryptedText

            // Built only after a successful decrypt, because it needs the contract taken from the
            // result together with the original message.
            val integrityCheckResult = integrityChecker.buildStatus(message, contract)

            val decryptedEmail = Jsoup.parse(decryptedText)
            replaceEmbeddedFragment(decryptedEmail)
            ViewResult.Display(parsedEmail, htmlProcessor.renderHtml(decryptedEmail), contract, contractUrl, integrityCheckResult)
        } else {
            reportAccessDenied(result, secureMessageEntry.uuid, true)
            // Failures here become dedicated ViewResult cases instead of HTML, so the caller shows
            // an error state rather than a rendered body.
            result.toResult()
        }
    }

    /**
     * Keeps the surrounding HTML of bodyHtml and changes only its secure element, so even a failed
     * decrypt still yields Display, with the button or error inline and no contract.
     */
    private fun decryptEmbedded(parsedEmail: SecureContentInfo, listener: DecryptionListener?): ViewResult {
        val secureMessageEntry = parsedEmail.secureMessage

        val messageId = secureMessageEntry.messageId.toString()

        val result = secureMessageDecrypter.decrypt(secureMessageEntry, listener)

        return if (result !is SecureResult.Success) {
            val body = renderEmbeddedMessage(parsedEmail.bodyHtml, messageId, result)
            ViewResult.Display(parsedEmail, body, null, null, null)
        } else {
            // Show the actual message
            val rawBody = renderSecureEmailBody(parsedEmail, result)

            // Unlike decryptWholeBody, contractUrl and the integrity status stay null on this
            // path.
            ViewResult.Display(parsedEmail, rawBody, result.contract, null, null)
        }
    }

    /**
     * Fills the first element with class pelmetia-embedded-secure-message: IoError and Cancelled
     * get a message button for messageId, and every other failure gets its fragment from
     * describeError.
     */
    private fun renderEmbeddedMessage(rawHtml: String, messageId: String, errorResult: SecureResult): String {
        val doc = Jsoup.parse(rawHtml)
        val secureMessageElement = doc.select(".pelmetia-embedded-secure-message").first()

        val buttonHtml = when (errorResult) {
            is SecureResult.IoError -> {
                htmlFragmentProvider.renderMessageButton(messageId)
            }
            is SecureResult.Cancelled -> {
                // Show the message button for cancelled requests
                htmlFragmentProvider.renderMessageButton(messageId)
            }
            else -> {
                describeError(errorResult, messageId)
            }
        }

        // The fragment is wrapped in the embedded-message frame and replaces the element's
        // children, leaving the rest of the document as parsed.
        secureMessageElement.html(htmlFragmentProvider.renderEmbeddedMessage(buttonHtml))

        return htmlProcessor.renderHtml(doc)
    }

    private fun renderSecureEmailBody(parsedEmail: SecureContentInfo, successResult: SecureResult.Success): String {
        val doc = Jsoup.parse(parsedEmail.bodyHtml)
        val secureMessageElement = doc.select(".pelmetia-embedded-secure-message").first()

        secureMessageElement.html(htmlFragmentProvider.renderEmbeddedMessage(successResult.decryptedText))

        // After the decrypted text is inserted, the first secure element nested inside it is
        // replaced by a message button built from its data-message-id.
        secureMessageElement.children().select(".pelmetia-embedded-secure-message").first()?.let { secureInlineMessageElement ->
            secureInlineMessageElement.attr("data-message-id")?.let {
                secureInlineMessageElement.html(htmlFragmentProvider.renderMessageButton(it))
            }
        }
        return htmlProcessor.renderHtml(doc)
    }

    /**
     * Only the first matching element in the document is replaced; any later matches keep their
     * original content.
     */
    private fun replaceEmbeddedFragment(doc: Document) {
        doc.select(".pelmetia-embedded-secure-message").first()?.let { secureMessageElement ->
            secureMessageElement.attr("data-message-id")?.let {
                secureMessageElement.html(htmlFragmentProvider.renderMessageButton(it))
            }
        }
    }

    /**
     * Revoked maps to the revoked fragment, Unauthorized to unauthorized and Expired to expired.
     * Failed and ApiError share the unknown fragment. Passing Success throws AssertionError.
     */
    private fun describeError(errorResult: SecureResult, messageId: String): String =
            when (errorResult) {
                is SecureResult.Failed ->
                    htmlFragmentProvider.renderUnknownError()
                is SecureResult.Revoked ->
                    htmlFragmentProvider.renderRevokedError()
                is SecureResult.Unauthorized ->
                    htmlFragmentProvider.renderUnauthorizedError()
                is SecureResult.ApiError ->
                    htmlFragmentProvider.renderUnknownError()
                is SecureResult.IoError ->
                    htmlFragmentProvider.renderTryAgainButton(messageId)
                is SecureResult.Expired ->
                    htmlFragmentProvider.renderExpiredError()
                is SecureResult.Cancelled ->
                    htmlFragmentProvider.renderTryAgainButton(messageId)
                is SecureResult.Success ->
                    throw AssertionError("Not an error value")
            }


    /**
     * Called only after a failed decrypt. Cancelled becomes Forbidden, and Failed falls through
     * to GeneralError.
     */
    private fun SecureResult.toResult(): ViewResult =
            when (this) {
                is SecureResult.Unauthorized ->
                    ViewResult.Unauthorized
                is SecureResult.Revoked ->
                    ViewResult.Revoked
                is SecureResult.Expired ->
                    ViewResult.Expired
                is SecureResult.ApiError ->
                    ViewResult.ApiError(error)
                is SecureResult.IoError ->
                    ViewResult.IoFailure(exception)
                is SecureResult.Cancelled -> {
                    // A cancelled request is reported as forbidden
                    ViewResult.Forbidden
                }
                else ->
                    ViewResult.GeneralError
            }

    /**
     * Only Unauthorized, Revoked and Expired send an event, as unauthorized, revoked and expired.
     * Every other result is ignored.
     */
    private fun reportAccessDenied(secureResult: SecureResult, messageId: String, embed: Boolean) {
        // Compared by equality against the three result objects; embed is true when called from
        // decryptWholeBody and false from createEntryView.
        when (secureResult) {
            SecureResult.Unauthorized -> {
                val event = ViewAccessDeniedEvent(messageId, ViewAccessDeniedEvent.ErrorType.UNAUTHORIZED, embed)
                Analytics.getInstance().track(event)
            }
            SecureResult.Revoked -> {
                val event = ViewAccessDeniedEvent(messageId, ViewAccessDeniedEvent.ErrorType.REVOKED, embed)
                Analytics.getInstance().track(event)
            }
            SecureResult.Expired -> {
                val event = ViewAccessDeniedEvent(messageId, ViewAccessDeniedEvent.ErrorType.EXPIRED, embed)
                Analytics.getInstance().track(event)
            }
            else ->{}
        }
    }
}
