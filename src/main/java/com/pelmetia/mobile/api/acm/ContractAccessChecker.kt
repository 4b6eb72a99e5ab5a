package com.pelmetia.mobile.api.acm

import com.pelmetia.mobile.api.dto.Contract
import com.pelmetia.mobile.config.account.ClientConfigManager

/**
 * Helps identify whether contracts can be accessed internally by this client.
 */
class ContractAccessChecker(private val configManager: ClientConfigManager) {

    /**
     * Determines whether or not a contract can be locally accessed for rewrap without an online connection.
     *
     * Requirements:
     *   * CKS Internal Indicator is enabled in configuration.
     *   * The key access type is "wrapped"
     *   * The isInternal indicator is "true"
     *
     * @param contract Contract to check.
     * @return `true` if the contract can be locally accessed without an online connection. `false` otherwise.
     */
    fun isWrappedInternal(contract: Contract): Boolean {
        // All three checks must pass. A null keyAccess or a null isInternal gives false, and the
        // type must match "wrapped" exactly, including case.
        return configManager.isCksInternalIndicatorEnabled() &&
                contract.keyAccess?.type == "wrapped" &&
                contract.isInternal == true
    }
}
