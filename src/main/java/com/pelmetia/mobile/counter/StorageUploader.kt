/*
 * Sends content with a blocking HTTP PUT on an OkHttp client, either from memory or streamed from
 * a StreamSource, and logs the number of bytes sent. Both paths share put, which runs the call on
 * the calling thread and closes the response; a status other than 2xx becomes an IOException
 * carrying the code. getInstance gives one lazily created uploader per process.
 */
package com.pelmetia.mobile.counter

import com.pelmetia.mobile.HttpClientHolder
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.ByteString
import okio.Okio
import timber.log.Timber
import java.io.IOException

/**
 * Uploads content to a storage URL (the upload URLs the policy service hands out) with an HTTP
 * PUT, counting the bytes sent. A response other than 2xx fails with an IOException.
 */
class StorageUploader(private val client: OkHttpClient) {

    /** Uploads [bytes] as they are. */
    @Throws(IOException::class)
    fun upload(url: String, bytes: ByteString) {
        put(url, RequestBody.create(OCTET_STREAM, bytes))
        Timber.d("Uploaded %d bytes", bytes.size())
    }

    /** Uploads what [streamSource] yields, streamed, without holding it in memory. */
    @Throws(IOException::class)
    fun upload(url: String, streamSource: StreamSource) {
        // Set inside writeTo, which OkHttp calls while sending. It stays 0 if the body is never
        // written, and holds the count of the last write if the body is written more than once.
        var uploaded = 0L
        val body = object : RequestBody() {
            override fun contentType(): MediaType? = OCTET_STREAM

            // Each write opens a fresh source and closes it with use, so a repeated write sends
            // the content from the start.
            override fun writeTo(sink: BufferedSink) {
                val countingSink = ByteCountingSink(sink)
                // The counting sink sits below the buffer, so it counts bytes as they are flushed
                // to the request, not as they are read.
                val buffered = Okio.buffer(countingSink)
                streamSource.openSource().use { source -> buffered.writeAll(source) }
                // emit pushes the buffered tail down to the counting sink; without it, those bytes
                // would stay in the buffer and the count would be short.
                buffered.emit()
                uploaded = countingSink.byteCount
            }
        }
        put(url, body)
        Timber.d("Uploaded %d bytes", uploaded)
    }

    private fun put(url: String, body: RequestBody) {
        val request = Request.Builder().url(url).put(body).build()
        // use closes the response on every path, including the throw, so the connection is
        // released.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw IOException("Upload failed with HTTP ${response.code()}")
            }
        }
    }

    companion object {
        private val OCTET_STREAM = MediaType.parse("application/octet-stream")

        @Volatile
        private var instance: StorageUploader? = null

        /** The shared uploader, on the process-wide HTTP client. */
        @JvmStatic
        fun getInstance(): StorageUploader =
            instance ?: synchronized(this) {
                // @Volatile together with this second check inside synchronized means that
                // concurrent first calls build only one uploader.
                instance ?: StorageUploader(HttpClientHolder.client).also { instance = it }
            }
    }
}
