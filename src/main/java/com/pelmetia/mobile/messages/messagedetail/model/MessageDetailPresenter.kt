/*
 * startLoading() cancels earlier work and runs one UI coroutine. It reads the account, the stored
 * message and its security info in the background, reports the message, extracts MessageViewInfo
 * in the background, and then either delivers the view info directly or creates a
 * SecureMessageCryptoHelper whose results come back through secureMessageCallback. viewAttached
 * gates every delivery from the coroutine, and viewInfoDelivered makes the first view info of a
 * load a "loaded" event and later ones "updated". loadMessage() records the reference and state
 * that reload() reuses; destroy() cancels both the coroutine and the helper.
 */
package com.pelmetia.mobile.messages.messagedetail.model

import android.content.Context
import android.os.Parcelable
import android.support.v4.app.FragmentManager
import android.support.v4.app.LoaderManager
import com.melletix.k9.DI
import com.melletix.k9.Preferences
import com.melletix.k9.controller.MessageReference
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.mailstore.LocalMessage
import com.melletix.k9.mailstore.MessageViewInfo
import com.melletix.k9.mailstore.MessageViewInfoExtractor
import com.pelmetia.mobile.mailstore.MessageSecurityStoreFactory
import com.pelmetia.mobile.mailstore.SecureMessageInfo
import com.pelmetia.mobile.messages.messagedetail.crypto.SecureMessageCallback
import com.pelmetia.mobile.messages.messagedetail.crypto.SecureMessageCryptoHelper
import com.pelmetia.mobile.messages.messagedetail.ui.FilePicker
import com.pelmetia.mobile.secure.DisplayState
import com.pelmetia.mobile.secure.SecureMessageLink
import com.pelmetia.mobile.secure.ViewResult
import kotlinx.coroutines.experimental.Job
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import org.jetbrains.anko.coroutines.experimental.bg
import timber.log.Timber

/**
 * Loads a stored message for the message screen: the message and its secure flags first, then
 * its view info, and for messages that contain secure content the decrypted page. Work runs off
 * the main thread; every callback runs on it.
 */
class MessageDetailPresenter(
    context: Context,
    @Suppress("UNUSED_PARAMETER") loaderManager: LoaderManager,
    @Suppress("UNUSED_PARAMETER") fragmentManager: FragmentManager,
    private val callback: PresenterCallback,
    private val filePicker: FilePicker
) {

    interface PresenterCallback {
        fun onMessageLoaded(message: LocalMessage, secureMessageInfo: SecureMessageInfo?)
        fun onLoadFailed()
        fun onMessageViewInfoLoaded(messageViewInfo: MessageViewInfo, result: ViewResult?)
        fun onMessageViewInfoUpdated(messageViewInfo: MessageViewInfo, result: ViewResult?)
        fun onLoadingStarted()
        fun onInvalidId()
        fun onNetworkError()
        fun onTdfMessageRendered(tdfMessageNumber: Int, html: String)
        fun onAttachmentStateChanged(displayName: String, displayInfo: DisplayState)
        fun onAttachmentDecrypting(displayName: String)
    }

    /**
     * The application context, so the presenter keeps no reference to the screen's own context.
     */
    private val context: Context = context.applicationContext
    private val preferences: Preferences = Preferences.getPreferences(this.context)
    private val messagingController: MessagingController = MessagingController.getInstance(this.context)

    private var messageReference: MessageReference? = null
    /**
     * Handed unchanged to decryptMessage() on every load, including reloads.
     */
    private var parcelableState: Parcelable? = null
    /**
     * The last extracted view info; onResult() drops results while this is null.
     */
    private var messageViewInfo: MessageViewInfo? = null
    private var cryptoHelper: SecureMessageCryptoHelper? = null
    private var job: Job? = null
    /**
     * Set again on every load, so a reload after detachView() delivers to the view again.
     */
    private var viewAttached = true
    /**
     * Reset on every load, so each load's first delivery is reported as loaded.
     */
    private var viewInfoDelivered = false

    fun loadMessage(reference: MessageReference, parcelableState: Parcelable?) {
        messageReference = reference
        this.parcelableState = parcelableState
        startLoading(reference)
    }

    /**
     * Loads the current message again from the start, e.g. after the network came back.
     */
    fun reload() {
        messageReference?.let { startLoading(it) }
    }

    fun loadSecureMessage(tdfMessageNumber: Int) {
        // Does nothing until a secure message has started decryption, and again after stopWork().
        cryptoHelper?.decryptTdfMessage(tdfMessageNumber)
    }

    fun loadSecureAttachment(attachmentLink: SecureMessageLink) {
        cryptoHelper?.decryptAttachment(attachmentLink)
    }

    /**
     * The view goes away for a configuration change: nothing more is delivered to it.
     */
    fun detachView() {
        viewAttached = false
        // The coroutine is not cancelled here; only its deliveries stop. destroy() is what cancels
        // it.
        cryptoHelper?.detachCallback()
    }

    fun destroy() {
        viewAttached = false
        stopWork()
    }

    private fun startLoading(reference: MessageReference) {
        // The earlier coroutine and helper are cancelled before the new load begins.
        stopWork()
        viewInfoDelivered = false
        viewAttached = true
        callback.onLoadingStarted()

        job = launch(UI) {
            val loaded = try {
                // A thrown exception ends the load with onLoadFailed; a null result, meaning an
                // unknown account or message, ends it with onInvalidId instead.
                bg { loadStoredMessage(reference) }.await()
            } catch (e: Exception) {
                Timber.e(e, "Error loading message %s", reference)
                if (viewAttached) callback.onLoadFailed()
                return@launch
            }

            if (loaded == null) {
                if (viewAttached) callback.onInvalidId()
                return@launch
            }

            val (message, secureMessageInfo) = loaded
            // A view that detached while the message loaded stops the load here, before extraction
            // starts.
            if (!viewAttached) return@launch
            callback.onMessageLoaded(message, secureMessageInfo)

            val viewInfo = try {
                bg { extractViewInfo(message) }.await()
            } catch (e: Exception) {
                Timber.e(e, "Error extracting message %s", reference)
                if (viewAttached) callback.onLoadFailed()
                return@launch
            }
            // Stored even if the view detached during extraction, so later crypto results can
            // still be applied to it.
            messageViewInfo = viewInfo

            // Only an explicit true starts decryption; null security info or false delivers the
            // stored body with a null result.
            if (secureMessageInfo?.containsSecureMessages == true) {
                startDecryption(message)
            } else if (viewAttached) {
                deliverViewInfo(viewInfo, null)
            }
        }
    }

    private fun loadStoredMessage(reference: MessageReference): Pair<LocalMessage, SecureMessageInfo?>? {
        // Returns null for an unknown account or for a message the controller cannot load.
        val account = preferences.getAccount(reference.accountUuid) ?: return null
        val message = messagingController.loadMessage(account, reference.folderServerId, reference.uid)
            ?: return null

        val secureMessageInfo = try {
            MessageSecurityStoreFactory().createSecurityStore(account)
                .getSecurityInfo(reference.folderServerId, reference.uid)
        } catch (e: IllegalStateException) {
            null
        }

        return Pair(message, secureMessageInfo)
    }

    private fun extractViewInfo(message: LocalMessage): MessageViewInfo =
        DI.get(MessageViewInfoExtractor::class.java).extractMessageForView(message, null, false)

    private fun startDecryption(message: LocalMessage) {
        // Each decryption gets a new helper from DI, given the file picker; stopWork() has already
        // cancelled the previous one.
        val helper = DI.get<SecureMessageCryptoHelper>(parameters = { mapOf("filePicker" to filePicker) })
        cryptoHelper = helper
        helper.decryptMessage(message, secureMessageCallback, parcelableState)
    }

    private fun deliverViewInfo(viewInfo: MessageViewInfo, result: ViewResult?) {
        // E.g. for a secure message, the first onResult of a load delivers "loaded" and a second
        // onResult in the same load delivers "updated".
        if (viewInfoDelivered) {
            callback.onMessageViewInfoUpdated(viewInfo, result)
        } else {
            viewInfoDelivered = true
            callback.onMessageViewInfoLoaded(viewInfo, result)
        }
    }

    /**
     * Copies every field of viewInfo except the text, which becomes the given HTML.
     */
    private fun withText(viewInfo: MessageViewInfo, text: String) = MessageViewInfo(
        viewInfo.message, viewInfo.isMessageIncomplete, viewInfo.rootPart, viewInfo.subject, text,
        viewInfo.attachmentResolver, viewInfo.extraText, viewInfo.attachments, viewInfo.lockedAttachments
    )

    private fun stopWork() {
        // Both fields are nulled, so loadSecureMessage() and loadSecureAttachment() do nothing
        // until a new decryption begins.
        job?.cancel()
        job = null
        cryptoHelper?.cancel()
        cryptoHelper = null
    }

    private val secureMessageCallback = object : SecureMessageCallback {
        override fun onResult(result: ViewResult) {
            // Results that arrive before view info exists are dropped.
            val viewInfo = messageViewInfo ?: return
            when (result) {
                // The decrypted page takes the place of the stored body.
                is ViewResult.Display -> deliverViewInfo(withText(viewInfo, result.html), result)
                // Content that turns out not to be secure is shown as a plain message.
                is ViewResult.NotSecureMessage -> deliverViewInfo(viewInfo, null)
                else -> deliverViewInfo(viewInfo, result)
            }
        }

        override fun onTdfMessageRendered(tdfMessageNumber: Int, html: String) {
            // Embedded message and attachment events are forwarded unchanged; the id from the
            // helper becomes the callback's display name.
            callback.onTdfMessageRendered(tdfMessageNumber, html)
        }

        override fun onAttachmentDecrypting(attachmentTdoId: String) {
            callback.onAttachmentDecrypting(attachmentTdoId)
        }

        override fun onAttachmentStateChanged(attachmentTdoId: String, state: DisplayState) {
            callback.onAttachmentStateChanged(attachmentTdoId, state)
        }
    }
}
