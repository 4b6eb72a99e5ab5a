/*
 * Holds the IMAP server name, port, connection type and login, all nullable.
 */
package com.pelmetia.mobile.config2

data class ImapConfig(
        val serverName: String?,
        val serverPort: Int?,
        val connectionType: String?,
        val userName: String?,
        val password: String?)
