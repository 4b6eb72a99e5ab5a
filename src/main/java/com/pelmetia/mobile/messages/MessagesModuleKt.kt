package com.pelmetia.mobile.messages

import com.pelmetia.mobile.messages.compose.MessageQuoter
import com.pelmetia.mobile.messages.compose.MessageViewInfoLoader
import com.pelmetia.mobile.messages.messagedetail.crypto.SecureMessageCryptoHelper
import com.pelmetia.mobile.messages.messagedetail.html.MessageDetailStateHolder
import com.pelmetia.mobile.messages.messagedetail.html.MessageHtmlRenderer
import com.pelmetia.mobile.messages.messagelist.avatar.MessageListContextHelper
import com.pelmetia.mobile.messages.messagelist.avatar.MessageListController
import com.pelmetia.mobile.messages.messagelist.avatar.MessageListRepository
import com.pelmetia.mobile.messages.messagelist.avatar.MessageListStateHolder
import com.pelmetia.mobile.messages.messagelist.extra.Placeholder
import com.pelmetia.mobile.messages.messagelist.foldername.FolderNameResolver
import org.koin.dsl.module.applicationContext

private val module = applicationContext {
    bean { Placeholder() }

    // A bean, so every class that asks for it shares one instance and sees the same list state.
    bean { MessageListStateHolder() }

    // Factories build a new instance on every get().
    factory { MessageListContextHelper(get()) }

    factory {
        MessageListRepository(
            get(),
            get()
        )
    }

    factory {
        MessageListController(
            get(),
            get()
        )
    }

    bean {
        FolderNameResolver(get())
    }

    // A bean, so all consumers share one detail state instance.
    bean { MessageDetailStateHolder() }

    bean {
        MessageHtmlRenderer(
            get(),
            get(),
            get()
        )
    }

    // Must stay a factory: a bean would be built once, so every later request would get a helper
    // holding the first caller's parameters.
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

fun getModule() = module
