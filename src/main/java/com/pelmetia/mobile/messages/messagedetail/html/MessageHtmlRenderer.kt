/*
 * Turns a jsoup Document into the HTML shown in the message view or a shorter preview. Both paths
 * sanitize first and then restyle attachment blocks in place, so later steps act on the mutated
 * sanitized document. The full render also adds viewport and pre styling, the bundled stylesheet
 * and the script. The preview returns only the body markup.
 */
package com.pelmetia.mobile.messages.messagedetail.html

import android.content.Context
import com.melletix.k9.K9
import com.pelmetia.mobile.messages.messagedetail.attachment.AttachmentSizeFormatter
import com.pelmetia.mobile.secure.EmbeddedMessageRenderer
import java.io.IOException
import okio.Okio
import org.jsoup.nodes.Document
import org.jsoup.nodes.TextNode
import timber.log.Timber

class MessageHtmlRenderer(
    private val context: Context,
    private val pelmetiaHtmlSanitizer: MessageHtmlSanitizer,
    private val htmlFragmentProvider: EmbeddedMessageRenderer
) {
    /**
     * Declared IOException comes from reading the CSS and JS assets; a missing asset aborts the
     * whole render.
     */
    @Throws(IOException::class)
    fun renderHtml(document: Document) : String {
        val cleanedDocument = document.let(pelmetiaHtmlSanitizer::sanitize)
            cleanedDocument.let(::addViewportMeta)
            cleanedDocument.let(::formatAttachments)
            // The stylesheet is appended after the viewport/pre style, so on equal specificity its
            // rules win in the cascade. The script goes at the end of body so it runs after the
            // content is parsed.
            cleanedDocument.let(::addStyleSheet)
            cleanedDocument.let(::addScript)
            return cleanedDocument.let(::toHtmlString)
    }

    /**
     * Reads no assets, so it adds no styles or script and cannot throw IOException.
     */
    fun renderPreview(document: Document) : String {
        val cleanedDocument = document
            .let(pelmetiaHtmlSanitizer::sanitize)
        cleanedDocument.let(::formatAttachments)

        cleanedDocument.outputSettings().prettyPrint(false).indentAmount(0)
        return cleanedDocument.body().html()
    }

    private fun addViewportMeta(document: Document) {
        document.head().append("<meta name=\"viewport\" content=\"width=device-width\"/>${buildPreStyle()}")
    }

    private fun addStyleSheet(document: Document) {
        document.head().append("<style>${readAssetText("secure/pelmetia.css")}</style>")
    }

    private fun addScript(document: Document) {
        document.body().append("<script>${readAssetText("secure/pelmetia.js")}</script>")
    }

    /**
     * Each .pelmetia-attachment loses inline styles and its progress bars, gains the default class
     * and the rendered display fragment. If it has a numeric data-size, the single text child of
     * its first file-size element is replaced by the formatted size in parentheses, e.g.
     * data-size="2048" becomes "(" + format(2048) + ")".
     */
    private fun formatAttachments(document: Document) {
        with (AttachmentSizeFormatter.getInstance(context)) {
            document.body()
                .select(".pelmetia-attachment")
                .also { attachments ->
                    attachments.forEach { attachment ->
                        attachment
                            .removeAttr("style")
                        attachment
                            .addClass("pelmetia-attachment-default")
                        attachment
                            .select(".pelmetia-attachment-content")
                            .removeAttr("style")
                        attachment
                            .select(".pelmetia-attachment-progress-bar")
                            .remove()
                        attachment
                            .append(htmlFragmentProvider.renderAttachmentDisplay())

                        if (attachment.attributes().hasKey("data-size"))
                            attachment.select(".pelmetia-attachment-file-size").also { fileSizes ->
                                if ((fileSizes.isEmpty() || fileSizes.first().childNodes().size != 1)) {
                                    Timber.e("missing attachment-file-size attribute for attachment")
                                } else {
                                    val dataSize =
                                        attachment.attributes()["data-size"].toLongOrNull()
                                    if (dataSize == null) {
                                        Timber.e("invalid data size when parsing attachments '${attachment.attributes()["data-size"]}'")
                                        // A non-numeric data-size skips only this attachment's
                                        // size; the other attachments are still processed.
                                        return@also
                                    }

                                    val formattedSize = "(${format(dataSize)})"

                                    attachment.selectFirst(".pelmetia-attachment-file-size").childNode(0).remove()
                                    attachment.selectFirst(".pelmetia-attachment-file-size").appendChild(TextNode(formattedSize))
                                }
                            } else {
                                Timber.e("missing data-size attribute for attachment")
                            }
                    }
                }
        }
    }

    private fun toHtmlString(document: Document) : String {
        // Pretty printing is turned off so jsoup does not re-indent or add whitespace, which would
        // change preformatted text.
        document.outputSettings().prettyPrint(false).indentAmount(0)
        return document.html()
    }

    /**
     * Lets pre.k9mail blocks wrap long lines; the font is monospace when the fixed-width setting
     * is on, sans-serif otherwise.
     */
    private fun buildPreStyle() =
        "<style type=\"text/css\"> pre.k9mail {white-space: pre-wrap; word-wrap:break-word; font-family: ${if (K9.messageViewFixedWidthFont()) "monospace" else "sans-serif"}; margin-top: 0px}</style>"

    /**
     * Reads the whole asset as UTF-8; use closes the stream even if reading fails.
     */
    private fun readAssetText(fileName: String) =
        Okio.buffer(Okio.source(context.resources.assets.open(fileName))).use { it.readUtf8() }
}
