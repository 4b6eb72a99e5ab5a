package com.pelmetia.mobile.secure

/**
 * Receives the stages of a secure send; none of the events carries details.
 */
interface SecureSendListener {
    fun onSendStarted()
    fun onSendCancelled()
    fun onSendSucceeded()
    fun onSendFailed()
}
