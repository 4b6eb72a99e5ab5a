package com.pelmetia.mobile.secure

import com.pelmetia.mobile.api.dto.Contract

/**
 * HTML for one decrypted entry of a reply chain. A failure carries an error fragment or a try-again
 * button instead of the message.
 */
sealed class RenderResult {
    abstract val html: String

    data class RenderSuccess(override val html: String, val contract: Contract) : RenderResult()

    data class RenderFailure(override val html: String) : RenderResult()
}
