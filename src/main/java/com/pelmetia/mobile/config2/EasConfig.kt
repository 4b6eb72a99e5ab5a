/*
 * Holds a nullable server name, user name, password and device ID.
 */
package com.pelmetia.mobile.config2

data class EasConfig(
    val serverName: String?,
    val userName: String?,
    val password: String?,
    val deviceId: String?)
