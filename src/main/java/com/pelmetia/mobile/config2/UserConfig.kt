package com.pelmetia.mobile.config2

/**
 * Either the email address or the display name may be null.
 */
data class UserConfig(val emailAddress: String?, val displayName: String?)
