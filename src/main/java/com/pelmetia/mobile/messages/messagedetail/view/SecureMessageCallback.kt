/*
 * Receives secure-message and secure-attachment requests, which SecureMessageBridge delivers on
 * the UI thread.
 */
package com.pelmetia.mobile.messages.messagedetail.view

import com.pelmetia.mobile.secure.SecureMessageLink

interface SecureMessageCallback {

    fun onSecureMessageRequested(messageNumber: Int)

    fun onSecureAttachmentRequested(attachmentLink: SecureMessageLink)
}
