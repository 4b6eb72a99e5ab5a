package com.pelmetia.mobile.events;

import com.pelmetia.mobile.api.dto.Contract;

/**
 * Holds a contract and a message as given. The constructor accepts null for either.
 */
public class ContractEvent {

    private Contract contract;
    private String message;

    public ContractEvent(Contract contract, String message) {
        this.contract = contract;
        this.message = message;
    }

    public Contract getContract() {
        return contract;
    }

    public String getMessage() {
        return message;
    }
}
