/*
 * A per-policy forward result: the users added and an optional error.
 */
package com.pelmetia.mobile.api.dto;

import java.io.Serializable;
import java.util.ArrayList;

public class PolicyForwardResponse implements Serializable {

    public java.util.List<String> addedUsers;
    public ErrorResponse error;

    /**
     * A non-generic subclass that names its element type. It shadows java.util.List, which is why
     * the field above uses the full name.
     */
    public static class List extends ArrayList<PolicyForwardResponse> {}

}
