/*
 * Holds whether a message is secure, whether it contains secure messages, and an optional policy
 * UUID.
 */
package com.pelmetia.mobile.mailstore

data class SecureMessageInfo(val isSecureMessage:Boolean, val containsSecureMessages:Boolean, val policyUuid: String?)
