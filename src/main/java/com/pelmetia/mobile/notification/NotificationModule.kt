/*
 * Defines a Koin module that supplies the notification classes as factories, so every lookup
 * builds a new instance whose constructor arguments are resolved from the container by get().
 * getNotificationModule hands out this private module.
 */
package com.pelmetia.mobile.notification

import com.melletix.k9.notification.NotificationCreator
import com.melletix.k9.notification.NotificationResourceProvider
import com.melletix.k9.notification.NotificationStrategy
import org.koin.dsl.module.applicationContext

private val notificationModule = applicationContext {
    // Registered under the interface types, so any request for a NotificationCreator,
    // NotificationResourceProvider or NotificationStrategy receives these implementations.
    factory<NotificationCreator> {
        PelmetiaNotificationCreator(get()) }

    factory<NotificationResourceProvider>{
        AppNotificationResourceProvider(get())
    }

    // Registered by its concrete class, as are the remote-wipe and security-update notifiers, so
    // each is found only when that class itself is requested.
    factory{
        NotificationIdProvider()
    }

    factory{
        RemoteWipeNotifier(get(),get())
    }

    factory<NotificationStrategy>{
        EncryptionAwareNotificationStrategy(get(),get(),get())
    }


    factory{
        SecurityUpdateNotifier(get(),get(),get())
    }

}

fun getNotificationModule() = notificationModule
