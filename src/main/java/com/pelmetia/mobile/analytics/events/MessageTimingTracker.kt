/*
 * Times the stages of opening a message by passing start and end calls on to a
 * MessageOpenedTransitionEvent. startSetup must come first: it records the wall time, swaps in a
 * fresh event from DI and opens the setup stage, so stages begun earlier stay on the discarded
 * event. The DecryptionListener callbacks add contractFetch and decrypting stages to the current
 * event. The contractFetchDone flag, checked under the object lock, lets contractFetch end only
 * once per setup.
 */
package com.pelmetia.mobile.analytics.events

import com.melletix.k9.DI
import com.pelmetia.mobile.common.Clock
import com.pelmetia.mobile.secure.DecryptionListener

/**
 * Tracks stage timing for the message opened transition.
 */
class MessageTimingTracker(
    private val clock: Clock,
) : DecryptionListener {

    // Timing state
    private var setupStartTime: Long = 0
    private var fromSecureReaderLink: Boolean = false

    @Volatile
    private var contractFetchDone: Boolean = false

    @Volatile
    private var event: MessageOpenedTransitionEvent = resolveTimingEvent()

    fun getEvent(): MessageOpenedTransitionEvent = event

    // --- Lifecycle methods ---

    fun startSetup(fromSecureReaderLink: Boolean) {
        this.fromSecureReaderLink = fromSecureReaderLink
        contractFetchDone = false
        setupStartTime = clock.wallTime()
        event = resolveTimingEvent()
        event.startStage("setup")
    }

    fun ensureSetupStarted() {
        // setupStartTime is 0 until startSetup runs and again after reset, so this starts setup at
        // most once per cycle.
        if (setupStartTime == 0L) {
            startSetup(fromSecureReaderLink = false)
        }
    }

    fun endSetup() {
        event.endStage("setup")
    }

    // --- DecryptionListener callbacks ---

    override fun onContractFetchStarted() {
        synchronized(this) {
            // contractFetch starts only until onContractFetchDone marks it done. startSetup clears
            // that mark.
            if (!contractFetchDone) {
                event.startStage("contractFetch")
            }
        }
    }

    override fun onDecryptionStarted() {
        event.startStage("decrypting")
    }

    override fun onDecryptionDone() {
        event.endStage("decrypting")
    }

    override fun onContractFetchDone() {
        synchronized(this) {
            // A repeated done callback is ignored, so the first end time is kept and
            // onContractFetchStarted skips later restarts.
            if (!contractFetchDone) {
                contractFetchDone = true
                event.endStage("contractFetch")
            }
        }
    }

    // --- Stage tracking ---

    fun startMessageSearch() {
        event.startStage("messageSearch")
    }

    fun endMessageSearch() {
        event.endStage("messageSearch")
    }

    fun startRendering() {
        event.startStage("rendering")
    }

    fun endRendering() {
        event.endStage("rendering")
    }

    // --- Query methods ---

    fun isFromSecureReaderLink(): Boolean {
        return fromSecureReaderLink
    }

    fun getElapsedTimeInMs(): Long = event.getElapsedTimeInMs()

    fun reset() {
        // Only clears the setup mark; the event and the flags stay until the next startSetup
        // replaces them.
        setupStartTime = 0
    }

    private fun resolveTimingEvent(): MessageOpenedTransitionEvent {
        // A fresh event instance is resolved from Koin with no parameters
        return DI.get(parameters = { emptyMap() })
    }
}
