/*
 * Holds the IDs of the policies the server reports as revoked. NON_EMPTY leaves the list out of
 * output when it is null or empty.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RevokeRequestResponse implements Serializable {

    private List<String> revokedPolicies;

    public List<String> getRevokedPolicies() {
        return revokedPolicies;
    }

    public void setRevokedPolicies(List<String> revokedPolicies) {
        this.revokedPolicies = revokedPolicies;
    }

}
