/*
 * Pairs an IMAP provider registry with an EAS provider registry, either of which may be null.
 */
package com.pelmetia.mobile.setup

import com.pelmetia.mobile.config.mailprovider.EasProviderRegistry
import com.pelmetia.mobile.config.mailprovider.MailProviderRegistry

class ProviderConfigPair(
    val imapProviderConfigs: MailProviderRegistry?,
    val easProviderConfigs: EasProviderRegistry?
)
