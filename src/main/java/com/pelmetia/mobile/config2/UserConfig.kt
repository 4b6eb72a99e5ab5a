/*
 * Holds the user's email address and full name, both of them nullable.
 */
package com.pelmetia.mobile.config2

data class UserConfig(val email: String?, val fullName: String?)
