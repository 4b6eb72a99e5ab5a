/*
 * Builds the quoted body of an original message, either as insertable HTML or as plain text. Both
 * methods take the same path: extract the body in the wanted format, optionally strip the
 * signature, then hand the result to a quote creator with the given quote style. The HTML path
 * uses static helpers and the Resources, while the text path uses the injected TextQuoteCreator.
 */
package com.pelmetia.mobile.messages.compose

import android.content.res.Resources
import com.melletix.k9.Account
import com.melletix.k9.mail.Message
import com.melletix.k9.message.SimpleMessageFormat
import com.melletix.k9.message.extractors.BodyTextExtractor
import com.melletix.k9.message.quote.HtmlQuoteCreator
import com.melletix.k9.message.quote.InsertableHtmlContent
import com.melletix.k9.message.quote.TextQuoteCreator
import com.melletix.k9.message.signature.HtmlSignatureRemover
import com.melletix.k9.message.signature.TextSignatureRemover

class MessageQuoter(private val resources: Resources, private val textQuoteCreator: TextQuoteCreator) {
    fun createHtmlQuote(message: Message, stripSignature: Boolean, quoteStyle: Account.QuoteStyle): InsertableHtmlContent {
        var content = BodyTextExtractor.getBodyTextFromMessage(message, SimpleMessageFormat.HTML)
        if (stripSignature) {
            content = HtmlSignatureRemover.stripSignature(content)
        }
        return HtmlQuoteCreator.quoteOriginalHtmlMessage(resources, message, content, quoteStyle)
    }

    fun createTextQuote(message: Message, stripSignature: Boolean, quoteStyle: Account.QuoteStyle, quotePrefix: String): String {
        var content = BodyTextExtractor.getBodyTextFromMessage(message, SimpleMessageFormat.TEXT)
        if (stripSignature) {
            content = TextSignatureRemover.stripSignature(content)
        }
        // Only the text path takes a quotePrefix, which is forwarded unchanged.
        return textQuoteCreator.quoteOriginalTextMessage(message, content, quoteStyle, quotePrefix)
    }
}
