package com.pelmetia.mobile.notification

import com.melletix.k9.notification.NotificationCreator
import com.melletix.k9.notification.NotificationFilter
import com.melletix.k9.notification.NotificationResources

val notificationModule = org.koin.dsl.module.a_2 {
    // Registered under the interface types, so any request for a NotificationCreator,
    // NotificationResources or NotificationFilter receives these implementations.
    factory<NotificationCreator> {
        PelmetiaNotificationCreator(get()) }

    factory<NotificationResources>{
        PelmetiaNotificationResources(get())
    }

    factory{
        NotificationIdProvider()
    }

    factory{
        RemoteWipeNotifier(get(),get())
    }

    factory<NotificationFilter>{
        PelmetiaNotificationFilter(get(),get(),get())
    }


    factory{
        SecurityUpdateNotifier(get(),get(),get())
    }

}
