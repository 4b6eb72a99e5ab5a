/*
 * Registers the secure-messaging services in Koin, where each bean is built once on first lookup
 * and shared, and its dependencies are resolved by type from the same graph.
 */
package com.pelmetia.mobile.secure

import android.content.Context
import com.pelmetia.mobile.api.acm.ContractFetcher
import com.pelmetia.mobile.controller.AccountSyncController
import com.pelmetia.mobile.messages.messagedetail.html.MessageHtmlRenderer
import org.koin.dsl.module.applicationContext

val servicesModule = applicationContext {
    bean {
        SecureMessageFinder(get<AccountSyncController>())
    }

    bean {
        // Built by create() rather than by a constructor; the renderer receives this one shared
        // instance.
        SecureStatusFactory.create()
    }

    bean {
        // All four arguments resolve only when the renderer is first requested, so declaration
        // order here does not matter.
        SecureMessageRenderer(get<ContractDecryptor>(), get<SecureStatusFactory>(), get<MessageHtmlRenderer>(), get<EmbeddedMessageRenderer>())
    }

    bean {
        ContractDecryptor(get<ContractFetcher>())
    }

    bean {
        EmbeddedMessageRenderer(get<Context>())
    }

    // New instance per request; the caller passes its FilePicker as the "filePicker" parameter
    factory {
        SecureAttachmentResolver(get<Context>(), get<ContractFetcher>(), it["filePicker"])
    }

}
