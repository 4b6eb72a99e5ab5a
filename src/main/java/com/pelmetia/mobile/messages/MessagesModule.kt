/*
 * Registers the messages feature's classes with Koin: bean entries create one shared instance on
 * first request, while factory entries build a new object each time one is injected. Each get()
 * resolves a constructor argument by its type from the loaded modules. The module stays private
 * and reaches Koin only through getModule.
 */
package com.pelmetia.mobile.messages

import com.pelmetia.mobile.messages.compose.MessageQuoter
import com.pelmetia.mobile.messages.compose.MessageViewInfoLoader
import com.pelmetia.mobile.messages.messagedetail.crypto.SecureMessageCryptoHelper
import com.pelmetia.mobile.messages.messagedetail.html.MessageHtmlSanitizer
import com.pelmetia.mobile.messages.messagedetail.html.MessageHtmlRenderer
import com.pelmetia.mobile.messages.messagelist.avatar.AvatarConfig
import com.pelmetia.mobile.messages.messagelist.avatar.AvatarRenderer
import com.pelmetia.mobile.messages.messagelist.avatar.AvatarPainter
import com.pelmetia.mobile.messages.messagelist.avatar.AvatarLetterExtractor
import com.pelmetia.mobile.messages.messagelist.extra.Placeholder
import com.pelmetia.mobile.messages.messagelist.foldername.FolderNameResolver
import org.koin.dsl.module.applicationContext

private val module = applicationContext {
    bean { Placeholder() }

    // A bean, so every class that asks for it shares one instance.
    bean { AvatarLetterExtractor() }

    factory { AvatarConfig(get()) }

    factory {
        AvatarPainter(
            get(),
            get()
        )
    }

    factory {
        AvatarRenderer(
            get(),
            get()
        )
    }

    bean {
        FolderNameResolver(get())
    }

    // A bean, so all consumers share one sanitizer instance.
    bean { MessageHtmlSanitizer() }

    // As a bean, the renderer resolves its three arguments once, so any factory-made argument it
    // receives stays fixed for its lifetime.
    bean {
        MessageHtmlRenderer(
            get(),
            get(),
            get()
        )
    }

    // As a factory, each request builds a new helper with that request's own parameters.
    factory {
        SecureMessageCryptoHelper(
            get(),
            // the attachment resolver receives the parameters this definition was requested with
            get(parameters = { it.values }),
            get()
        )
    }

    factory {
        MessageQuoter(
            get(),
            get()
        )
    }

    factory {
        MessageViewInfoLoader(
            get(),
            get(),
            get(),
            get()
        )
    }
}

/**
 * Must be loaded into Koin before any of these types can be injected.
 */
fun getModule() = module
