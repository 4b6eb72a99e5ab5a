/*
 * Holds the SMTP server name, port, connection type and login, all nullable.
 */
package com.pelmetia.mobile.config2

data class SmtpConfig(
        val serverName: String?,
        val serverPort: Int?,
        val connectionType: String?,
        val userName: String?,
        val password: String?
)
