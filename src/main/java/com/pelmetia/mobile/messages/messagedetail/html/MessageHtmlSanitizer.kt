/*
 * sanitize() edits the jsoup Document in place and returns the same object. Blocked elements and
 * meta http-equiv tags are removed first, then the attributes of every remaining element are
 * scanned. An attribute is dropped when its name starts with "on" in any case, or when it is a URL
 * attribute whose value, stripped of whitespace and control characters, begins with a script
 * scheme or a non-image data URL.
 */
package com.pelmetia.mobile.messages.messagedetail.html

import org.jsoup.nodes.Document
import org.jsoup.nodes.Element

/**
 * Sanitizes message HTML before it is shown. Active content (scripts, frames, plugins, forms,
 * base and meta refresh) and event handler attributes are removed, as are script URLs. Classes,
 * styles and data-* attributes stay, because the secure message markup relies on them.
 */
class MessageHtmlSanitizer {

    fun sanitize(document: Document): Document {
        document.select(BLOCKED_ELEMENTS).remove()
        document.select("meta[http-equiv]").remove()

        document.allElements.forEach(::cleanAttributes)

        return document
    }

    private fun cleanAttributes(element: Element) {
        // Names are copied to a list first, so removing attributes does not change the collection
        // the loop walks.
        val names = element.attributes().asList().map { it.key }
        for (name in names) {
            val lowerName = name.toLowerCase()
            if (lowerName.startsWith("on")) {
                element.removeAttr(name)
            } else if (lowerName in URL_ATTRIBUTES && isScriptUrl(element.attr(name))) {
                element.removeAttr(name)
            }
        }
    }

    private fun isScriptUrl(value: String): Boolean {
        // E.g. " Java\tScript:x" compacts to "javascript:x" and is removed; "data:image/png;..."
        // is kept, "data:text/html,..." is removed.
        val compact = value.filterNot { it.isWhitespace() || it.isISOControl() }.toLowerCase()
        return compact.startsWith("javascript:") || compact.startsWith("vbscript:") ||
            (compact.startsWith("data:") && !compact.startsWith("data:image/"))
    }

    companion object {
        private const val BLOCKED_ELEMENTS =
            "script, noscript, iframe, frame, frameset, object, embed, applet, form, input, " +
                "textarea, select, base, link, svg, math"

        private val URL_ATTRIBUTES =
            setOf("href", "src", "action", "formaction", "background", "lowsrc", "dynsrc", "xlink:href", "poster")
    }
}
