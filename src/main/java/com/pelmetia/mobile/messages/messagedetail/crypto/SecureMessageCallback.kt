/*
 * The contract between the secure message decryption helper and its owner: whole-message results,
 * the HTML of one decrypted embedded message by number, and attachment progress keyed by
 * attachment id.
 */
package com.pelmetia.mobile.messages.messagedetail.crypto

import com.pelmetia.mobile.secure.DisplayState
import com.pelmetia.mobile.secure.ViewResult

/**
 * Receives what SecureMessageCryptoHelper produces, always on the main thread.
 */
interface SecureMessageCallback {
    fun onResult(result: ViewResult)

    fun onTdfMessageRendered(tdfMessageNumber: Int, html: String)

    fun onAttachmentDecrypting(attachmentTdoId: String)

    fun onAttachmentStateChanged(attachmentTdoId: String, state: DisplayState)
}
