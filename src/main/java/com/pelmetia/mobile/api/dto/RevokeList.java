/*
 * A request listing policy IDs to revoke. Every constructor starts from a new empty list, and
 * addUuid appends without removing duplicates.
 */
package com.pelmetia.mobile.api.dto;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * NON_EMPTY leaves out uuids when the list is empty, and revokedPolicies when it is null or empty.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class RevokeList implements Serializable {

    List<String> uuids;
    List<String> revokedPolicies;

    public RevokeList() {
        init();
    }

    public RevokeList(String uuid) {
        init();
        uuids.add(uuid);
    }

    public RevokeList(List<String> uuids) {
        init();
        this.uuids.addAll(uuids);
    }

    private void init() {
        this.uuids = new ArrayList<>();
    }

    public List<String> getUuids() {
        return uuids;
    }

    public void setUuids(List<String> uuids) {
        this.uuids = uuids;
    }

    public void addUuid(String uuid) {
        this.uuids.add(uuid);
    }

    public List<String> getRevokedPolicies() {
        return revokedPolicies;
    }
}
