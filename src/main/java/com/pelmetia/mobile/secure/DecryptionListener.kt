package com.pelmetia.mobile.secure

/**
 * Receives the stages of opening a secure message; none of the events carries details.
 */
interface DecryptionListener {
    fun onContractFetchStarted()
    fun onContractFetchDone()
    fun onDecryptionStarted()
    fun onDecryptionDone()
}
