/*
 * Groups the optional settings sections; empty builds a new instance with every section null.
 */
package com.pelmetia.mobile.config2

data class AppConfig(
        val easConfig: EasConfig?,
        val imapConfig: ImapConfig?,
        val smtpConfig: SmtpConfig?,
        val userConfig: UserConfig?,

        val miscConfig: MiscConfig?
) {
    companion object {
        @JvmStatic
        val empty: AppConfig
            get() = AppConfig(null, null, null, null,null)
    }
}
