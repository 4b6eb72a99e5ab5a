package com.pelmetia.mobile.api.acm;

/**
 * Container for string values the server uses in account-state attributes.
 */
public class AcmConstants {

    /**
     * Contains the values for key/value pairs representing
     * server attributes related to user account state.
     */
    public static class Status {

        /**
         * Represents an active user account.
         */
        public static String STATUS_ACTIVE = "active";

        /**
         * Represents a deactivated user account.
         */
        public static String STATUS_DEACTIVATED = "deactivated";
    }
}
