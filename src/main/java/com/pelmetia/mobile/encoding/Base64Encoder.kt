package com.pelmetia.mobile.encoding

import okio.ByteString

/**
 * Empty input yields a lone newline, because the postfix is always appended.
 */
object Base64Encoder {
    // Base64 split into lines of 64 characters, each line ending with a newline
    @JvmStatic
    fun encodeWrapped(data: ByteArray): String = ByteString.of(*data).base64().chunked(64).joinToString(separator = "\n", postfix = "\n")
}
