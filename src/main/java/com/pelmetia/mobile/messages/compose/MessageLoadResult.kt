/*
 * Result of loading a message for display: a plain message, a secure message with its parsed
 * content alongside the view info, or Empty.
 */
package com.pelmetia.mobile.messages.compose

import com.melletix.k9.mailstore.MessageViewInfo
import com.pelmetia.mobile.secure.SecureContentInfo

sealed class MessageLoadResult {
    data class RegularMessageSuccess(val messageViewInfo: MessageViewInfo) : MessageLoadResult()
    data class SecureMessageSuccess(val messageViewInfo: MessageViewInfo, val secureEmail: SecureContentInfo) : MessageLoadResult()
    object Empty : MessageLoadResult()
}
