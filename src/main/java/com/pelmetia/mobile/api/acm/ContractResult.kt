package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.dto.CksError
import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.mobile.api.dto.EmailEnvelope
import java.io.IOException

/**
 * Model class for contract actions.
 */
sealed class ContractResult {
    object ContractError : ContractResult()
    object ContractUnauthenticated : ContractResult()
    object ContractRevoked : ContractResult()
    object ContractExpired : ContractResult()
    object ContractServerFailure : ContractResult()
    /**
     * Keeps the IOException so callers can see why the contract request failed.
     */
    class ContractFailure(val exception: IOException) : ContractResult()

    /**
     * jsonMeta defaults to null, so a ContractSuccess can be built from the contract alone.
     */
    data class ContractSuccess(val contract: Contract, val jsonMeta: EmailEnvelope? = null) :
        ContractResult()

    class ContractApiFailure(val error: CksError) :
        ContractResult()

    data class ManagedContract(val contract: Contract) : ContractResult()
}
