/*
 * Pairs a locally stored message with its secure message info.
 */
package com.pelmetia.mobile.messages.messagedetail.model

import com.melletix.k9.mailstore.LocalMessage
import com.pelmetia.mobile.mailstore.SecureMessageInfo

data class MessageHolder(
    val message: LocalMessage,
    val secureMessageInfo: SecureMessageInfo
)
