/*
 * Turns a secure message attachment link into something the UI can show: a local content URI with
 * a MIME type, a managed-view redirect to the original URL, or a failure message.
 * resolveAttachment first finds the attachment's TDF reader through a per-instance cache keyed by
 * metadata URL and TDO id. On a cache miss it loads and parses every attachment for that metadata
 * URL. It then fetches a contract for the payload, and a successful contract supplies the hex key
 * that decrypts the remote payload into a file-provider URI. That URI is written back into the
 * cache, so a later request for the same attachment returns it without another fetch.
 */
package com.pelmetia.mobile.secure

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.melletix.pelmetia.k9.R
import com.pelmetia.mobile.analytics.Analytics
import com.pelmetia.mobile.analytics.CrashReporter
import com.pelmetia.mobile.analytics.events.SecureAttachmentDownloadedEvent
import com.pelmetia.mobile.analytics.events.SecureAttachmentPressedEvent
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.api.acm.ContractResult
import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.mobile.counter.ByteCountingSink
import com.pelmetia.mobile.messages.messagedetail.ui.FilePicker
import com.pelmetia.tdf.core.WrappedTdfReader
import com.pelmetia.tdf.core.exception.CryptoException
import java.io.IOException
import okio.BufferedSink
import okio.ByteString
import okio.Okio
import org.jetbrains.anko.coroutines.experimental.bg

class SecureAttachmentResolver internal constructor(
    private val context: Context,
    private val contractFetcher: ContractFetcher,
    private val filePicker: FilePicker
) {

    // Attachment infos keyed by metadata URI, then by attachment TDO id
    private val attachmentCache = LinkedHashMap<String, MutableMap<String, SecureAttachmentInfo>>()

    /**
     * The callback receives the TDO id after the contract succeeds and the destination URI is
     * created, but before decryption starts. A null lookup, meaning the TDO id is not among the
     * metadata's attachments, becomes a non-retryable unknown error. An IOException during lookup
     * becomes a retryable network error.
     */
    suspend fun resolveAttachment(attachmentLink: SecureMessageLink, callback: ResultCallback): DisplayState {
        val attachmentInfo = try {
            lookupAttachmentInfo(attachmentLink) ?: return unknownError()
        } catch (e: IOException) {
            return networkError()
        } catch (e: Exception) {
            CrashReporter.getInstance().logException(e)
            return unknownError()
        }

        // Falls back to the generic binary type when the TDF declares no media type.
        val reliableMimeType: String = attachmentInfo.tdfReader.mediaType ?: "application/octet-stream"

        // An already decrypted copy skips the contract fetch, the analytics events and the
        // callback.
        attachmentInfo.contentUri?.let { cachedUri ->
            return DisplayState.Success(cachedUri, reliableMimeType)
        }

        // bg runs the blocking fetch on a background thread, and await suspends until it finishes.
        val contractResult = bg {
            contractFetcher.fetchContractByUrl(attachmentInfo.tdfReader.remoteUri)
        }.await()

        // For example, "report.pdf.tdf" becomes "report.pdf" with extension "pdf", while a name
        // with no dot gives an empty extension.
        val attachmentName = stripTdfExtension(attachmentInfo.tdfReader.filename)
        val fileExtension = attachmentName.substringAfterLast('.', "")

        // A managed contract writes nothing locally and is tracked as a watermarked press.
        if (contractResult is ContractResult.ManagedContract) {
            trackAttachmentOpened(fileExtension)
            return DisplayState.Managed(attachmentLink.originalUrl)
        }

        if (contractResult !is ContractResult.ContractSuccess) {
            return contractResult.toErrorResult()
        }
        trackAttachmentSaved(fileExtension)

        val destinationUri = SecureAttachmentFileProvider.createUri(context, attachmentName)

        callback.onResult(attachmentLink.tdoId)

        val contentResolver: ContentResolver = context.contentResolver

        try {
            bg {
                // Bytes pass through the counting sink so the downloaded event can report the size
                // written. The count is read after use closes and flushes the buffer, so buffered
                // bytes are included.
                val countingSink = ByteCountingSink(contentResolver.openOutputStream(destinationUri).let { Okio.sink(it) })
                Okio.buffer(countingSink).use {
                    writeDecryptedContent(attachmentInfo.tdfReader, contractResult.contract, it)
                }
                trackDownloaded(fileExtension, countingSink.byteCount)
            }.await()
        } catch (e: CryptoException) {
            // Removes the partially written file so a broken copy is never returned or cached.
            DocumentsContract.deleteDocument(contentResolver, destinationUri)

            return unknownError()
        } catch (e: IOException) {
            DocumentsContract.deleteDocument(contentResolver, destinationUri)

            return networkError()
        }

        // The metadata URL entry was put into the cache by lookupAttachmentInfo earlier in this call,
        // which the non-null assertion relies on.
        cacheAttachmentInfo(attachmentLink, attachmentInfo.copy(contentUri = destinationUri))

        return DisplayState.Success(destinationUri, reliableMimeType)
    }

    /**
     * Once a metadata URL has been loaded, its map stays cached even when the requested id is
     * absent, so later misses for that URL return null without reloading.
     */
    internal suspend fun lookupAttachmentInfo(attachmentLink: SecureMessageLink): SecureAttachmentInfo? {
        val metadataUrl = attachmentLink.metadataUrl
        val attachmentTdoId = attachmentLink.tdoId

        val cachedAttachments = attachmentCache[metadataUrl]
        if (cachedAttachments != null) {
            return cachedAttachments[attachmentTdoId]
        }

        val attachments = bg { loadAttachments(attachmentLink) }.await()

        // A mutable copy is stored so cacheAttachmentInfo can replace single entries later.
        attachmentCache[metadataUrl] = attachments.toMutableMap()
        return attachments[attachmentTdoId]
    }

    /**
     * Decodes the contract's hex key, decrypts the payload stream fetched from payloadUri and
     * copies it into the sink. use closes the decrypted source when the copy ends.
     */
    private fun writeDecryptedContent(tdfReader: WrappedTdfReader, contract: Contract, sink: BufferedSink) =
        tdfReader.createDecryptor(ByteString.decodeHex(contract.key))
            .decryptStream(HttpFetcher.fetchStream(tdfReader.payloadUri))
            .use(sink::writeAll)

    /**
     * Entries are keyed by each parsed reader's identifier, and if two share an identifier, toMap
     * keeps the later one.
     */
    private fun loadAttachments(attachmentLink: SecureMessageLink): Map<String, SecureAttachmentInfo> =
        RemoteContentDecryptor.decryptRemoteContent(attachmentLink)
            .attachments
            .map(WrappedTdfReader::parse)
            .map { it.identifier to SecureAttachmentInfo(it) }
            .toMap()

    private fun cacheAttachmentInfo(attachmentLink: SecureMessageLink, info: SecureAttachmentInfo) {
        attachmentCache[attachmentLink.metadataUrl]!![attachmentLink.tdoId] = info
    }

    /**
     * Only an exact lowercase suffix is removed, for example "a.tdf" of length 5 keeps range 0..0
     * and gives "a".
     */
    private fun stripTdfExtension(fileName: String) =
        if (fileName.endsWith(".tdf")) fileName.substring(0..fileName.length - ".tdf".length - 1) else fileName

    /**
     * Only called once ManagedContract and ContractSuccess are excluded, so the else branch is
     * reached only for any other result type. Deactivated reads as revoked, expired as expired and
     * a server failure as an unknown error.
     */
    private fun ContractResult.toErrorResult() = when (this) {
        is ContractResult.ContractUnauthenticated -> createErrorResult(R.string.secure_attachment_error_unauthorized, false)
        is ContractResult.ContractRevoked -> createErrorResult(R.string.secure_attachment_error_revoked, false)
        is ContractResult.ContractExpired -> createErrorResult(R.string.secure_attachment_error_expired, false)
        is ContractResult.ContractError -> unknownError()
        is ContractResult.ContractServerFailure -> unknownError()
        is ContractResult.ContractFailure -> networkError()
        is ContractResult.ContractApiFailure -> unknownError()
        else -> throw AssertionError("Not an error value")
    }

    /**
     * Network failures are the only errors created with retry allowed.
     */
    private fun networkError() = createErrorResult(R.string.secure_attachment_error_network, true)

    private fun unknownError() = createErrorResult(R.string.secure_attachment_error_unknown)

    private fun createErrorResult(messageResId: Int, allowRetry: Boolean = false) =
        DisplayState.Failure(context.getString(messageResId), allowRetry)

    private fun trackAttachmentOpened(fileType: String) {
        val trackedEvent = SecureAttachmentPressedEvent.forWatermarked(fileType)
        Analytics.getInstance().track(trackedEvent)
    }

    private fun trackAttachmentSaved(fileType: String) {
        val trackedEvent = SecureAttachmentPressedEvent.forDownloadable(fileType)
        Analytics.getInstance().track(trackedEvent)
    }

    private fun trackDownloaded(fileType: String, byteCount: Long) {
        val trackedEvent = SecureAttachmentDownloadedEvent(fileType, byteCount)
        Analytics.getInstance().track(trackedEvent)
    }

    /**
     * contentUri stays null until a decrypted copy has been written for this attachment.
     */
    data class SecureAttachmentInfo(val tdfReader: WrappedTdfReader, val contentUri: Uri? = null)
}
