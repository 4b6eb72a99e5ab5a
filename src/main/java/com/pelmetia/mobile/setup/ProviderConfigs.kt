/*
 * Holds an IMAP provider registry and an EAS provider registry, both non-null.
 */
package com.pelmetia.mobile.setup

import com.pelmetia.mobile.config.mailprovider.EasProviderRegistry
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry

class ProviderConfigs(
    val imapProviderConfigs: MailProviderRegistry,
    val easProviderConfigs: EasProviderRegistry
)
