/*
 * Each openSource call must return a new Source positioned at the start, because StorageUploader
 * opens one and closes it for every body write.
 */
package com.pelmetia.mobile.counter

import okio.Source
import java.io.IOException

/**
 * Content that can be opened for reading from the start, once per upload attempt.
 */
interface StreamSource {
    @Throws(IOException::class)
    fun openSource(): Source
}
