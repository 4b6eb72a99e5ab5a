/*
 * Holds one ContractResult with its contract URL; store overwrites any earlier pair, and both
 * methods lock on the instance.
 */
package com.pelmetia.mobile.api.contract

import com.pelmetia.mobile.api.acm.ContractResult

class PendingContract {
    private var pendingContractUrl: String? = null
    private var pendingResult: ContractResult? = null

    fun store(contractUrl: String, contractResult: ContractResult) = synchronized(this) {
        pendingContractUrl = contractUrl
        pendingResult = contractResult
    }

    fun take(contractUrl: String): ContractResult? = synchronized(this) {
        var result: ContractResult? = null

        // A matching URL claims the result and clears the slot, so a result is returned once; any
        // other URL gets null.
        if (pendingContractUrl == contractUrl) {
            result = pendingResult
            pendingContractUrl = null
            pendingResult = null
        }

        return result
    }
}
