/*
 * Turns message text, button labels and error copy into rendered fragments by filling Mustache
 * templates read from the app's assets. Each of the four templates is compiled only when first
 * used and then reused by every later call on the same renderer. The button template serves both
 * the first-load and the try-again button, which differ only in their label. The error template
 * serves the revoked, expired, unauthorized and unknown cases, each filled with its own title and
 * body from string resources.
 */
package com.pelmetia.mobile.secure

import android.content.Context
import com.melletix.pelmetia.k9.R
import com.samskivert.mustache.Mustache
import com.samskivert.mustache.Template
import java.io.InputStreamReader

class EmbeddedMessageRenderer(private val context: Context) {

    /**
     * A missing or unreadable asset throws on first access to its template, not when the renderer
     * is constructed, and that access will try again next time.
     */
    private val embeddedSecureMessageContainerTemplate by lazy { compileTemplate("templates/pelmetia_embedded_secure_message_container.tmplt") }
    private val embeddedSecureMessageButtonTemplate by lazy { compileTemplate("templates/pelmetia_embedded_secure_message_button.tmplt") }
    private val embeddedErrorTemplate by lazy { compileTemplate("templates/pelmetia_embedded_error.tmplt") }
    private val embeddedAttachmentDisplayTemplate by lazy { compileTemplate("templates/pelmetia_embedded_secure_attachment_display.tmplt") }

    fun renderEmbeddedMessage(decryptedMessage: String): String {
        return embeddedSecureMessageContainerTemplate.execute(mapOf("decryptedMessage" to decryptedMessage))
    }

    /**
     * The message id goes into the template so the rendered button is tied to one message, and the
     * loading label is what the button shows while it works.
     */
    fun renderMessageButton(messageId: String): String {
        return embeddedSecureMessageButtonTemplate.execute(mapOf(
            "messageId" to messageId,
            "buttonText" to context.getString(R.string.embedded_message_button_text),
            "loadingText" to context.getString(R.string.embedded_message_button_loading_text)))
    }

    /**
     * Same template and loading label as the first button, so only the label text tells a retry
     * apart.
     */
    fun renderTryAgainButton(messageId: String): String {
        return embeddedSecureMessageButtonTemplate.execute(mapOf(
            "messageId" to messageId,
            "buttonText" to context.getString(R.string.embedded_message_button_try_again_text),
            "loadingText" to context.getString(R.string.embedded_message_button_loading_text)))
    }

    /**
     * All four error renderers take no input and depend only on localized strings, so their output
     * changes only with the locale.
     */
    fun renderRevokedError(): String {
        return embeddedErrorTemplate.execute(mapOf(
            "title" to context.getString(R.string.secure_message_revoked_title_text),
            "message" to context.getString(R.string.secure_message_revoked_body_text)))
    }

    fun renderExpiredError(): String {
        return embeddedErrorTemplate.execute(mapOf(
            "title" to context.getString(R.string.secure_message_expired_title_text),
            "message" to context.getString(R.string.secure_message_expired_body_text)))
    }

    fun renderUnauthorizedError(): String {
        return embeddedErrorTemplate.execute(mapOf(
            "title" to context.getString(R.string.secure_message_unauthorized_title_text),
            "message" to context.getString(R.string.secure_message_unauthorized_body_text)))
    }

    fun renderUnknownError(): String {
        return embeddedErrorTemplate.execute(mapOf(
            "title" to context.getString(R.string.secure_message_unknown_error_title_text),
            "message" to context.getString(R.string.secure_message_unknown_error_body_text)))
    }

    /**
     * Fills in only the loading and decrypting labels, with no attachment data.
     */
    fun renderAttachmentDisplay(): String {
        return embeddedAttachmentDisplayTemplate.execute(mapOf(
            "loadingText" to context.getString(R.string.secure_attachment_loading),
            "decryptingText" to context.getString(R.string.secure_attachment_decrypting)
        ))
    }

    /**
     * The template is compiled fully while the stream is open, and "use" closes the asset stream
     * afterwards, even if compilation throws.
     */
    private fun compileTemplate(path: String): Template {
        return context.assets.open(path).use { stream ->
            Mustache.compiler().compile(InputStreamReader(stream))
        }
    }

}
