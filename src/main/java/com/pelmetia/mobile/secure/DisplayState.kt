/*
 * Four display states: idle, a managed attachment link, a content URI with MIME type, or failure
 * with a retry flag.
 */
package com.pelmetia.mobile.secure

import android.net.Uri

sealed class DisplayState {
    object Idle : DisplayState()
    data class Managed(val attachmentLink: String) : DisplayState()
    data class Success(val contentUri: Uri, val mimeType: String): DisplayState()
    data class Failure(val errorMessage: String, val allowRetry: Boolean): DisplayState()
}
