package com.pelmetia.mobile.events;

import com.pelmetia.mobile.api.dto.Contract;

/**
 * Holds a contract and its policy id as given. The constructor accepts null for either.
 */
public class ContractEvent {

    private Contract contract;
    private String policyId;

    public ContractEvent(Contract contract, String policyId) {
        this.contract = contract;
        this.policyId = policyId;
    }

    public Contract getContract() {
        return contract;
    }

    public String getPolicyId() {
        return policyId;
    }
}
