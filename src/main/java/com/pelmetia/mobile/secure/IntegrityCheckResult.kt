/*
 * Outcome of one policy's subject and sender checks, which fails if either check fails.
 */
package com.pelmetia.mobile.secure

data class IntegrityCheckResult(
    val policyId: String,
    val subjectCheckFailed: Boolean,
    val senderCheckFailed: Boolean
) {
    val isFailed: Boolean
        get() = subjectCheckFailed || senderCheckFailed
}
