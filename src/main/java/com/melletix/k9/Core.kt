/*
 * Sets up the mail core in three steps. earlyInit sets lenient MIME parsing properties, and
 * coreModules supplies the DI definitions the app starts the container with. init then reads
 * AppConfig and NotificationChannelManager from that container, so DI.start must have run first.
 * Components are disabled and channels created before the connectivity receiver starts posting
 * events.
 */
package com.melletix.k9

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.content.pm.PackageManager
import com.melletix.k9.controller.ControllerExtension
import com.melletix.k9.controller.MessagingController
import com.melletix.k9.helper.Contacts
import com.melletix.k9.mail.ssl.DefaultTrustedSocketFactory
import com.melletix.k9.mail.ssl.TrustedSocketFactory
import com.melletix.k9.mailstore.BackendStorageFactory
import com.melletix.k9.mailstore.FolderRepositoryManager
import com.melletix.k9.mailstore.LocalStoreProvider
import com.melletix.k9.mailstore.MessageViewInfoExtractor
import com.melletix.k9.message.quote.TextQuoteCreator
import com.melletix.k9.notification.NotificationChannelManager
import com.melletix.k9.notification.NotificationHelper
import com.pelmetia.mobile.events.ConnectivityChangeEvent
import de.greenrobot.event.EventBus
import org.koin.dsl.module.Module
import org.koin.dsl.module.applicationContext

/**
 * Start-up of the mail core: settings needed before anything else, the core's DI definitions,
 * and the work to do once the container is up.
 */
object Core {

    /**
     * Each bean is a Koin singleton built on first request; every get() resolves a constructor
     * argument by type from any loaded module, the app's included.
     */
    private val mainModule = applicationContext {
        // The account registry, kept in the settings storage the app binds as
        // com.melletix.k9.preferences.Preferences.
        bean { Preferences(get<com.melletix.k9.preferences.Preferences>()) }
        // The storage type is named explicitly because two classes called Preferences are in the
        // container: the account registry above and the settings storage.
        bean { LocalStoreProvider(get(), get(), get<com.melletix.k9.preferences.Preferences>()) }
        bean { FolderRepositoryManager(get()) }
        // "controllerExtensions" comes from the app's module.
        bean { MessagingController(get(), get(), get(), get<List<ControllerExtension>>("controllerExtensions")) }
        bean { Contacts(get()) }
        bean { NotificationChannelManager(get(), get()) }
        bean { NotificationHelper(get(), get()) }
        bean { TextQuoteCreator(get<Context>().resources) }
        bean { MessageViewInfoExtractor(get()) }
        // Bound under the TrustedSocketFactory interface, so callers ask for the interface type.
        bean<TrustedSocketFactory> { DefaultTrustedSocketFactory(get()) }
        bean { BackendStorageFactory(get()) }
    }

    /** The core's definitions; the app's modules come after them. */
    val coreModules: List<Module> = listOf(mainModule)

    /** Runs first in Application.onCreate, before anything touches mail. */
    @JvmStatic
    fun earlyInit(context: Context) {
        // Parse real-world headers leniently (unquoted specials in names, bad encoded words).
        System.setProperty("mail.mime.address.strict", "false")
        System.setProperty("mail.mime.decodetext.strict", "false")
        System.setProperty("mail.mime.parameters.strict", "false")
    }

    /** Runs once the container is started and the global settings are read. */
    @JvmStatic
    fun init(context: Context) {
        // Runs on every start; setting the same disabled state again leaves it unchanged.
        disableComponents(context, DI.get<AppConfig>().componentsToDisable)
        // Channels are created at start so they exist before notifications are posted on them.
        DI.get<NotificationChannelManager>().createChannels()
        // A change of connectivity is posted as a ConnectivityChangeEvent to the screens that wait on the network.
        context.registerReceiver(object : BroadcastReceiver() {
            // Every connectivity broadcast posts a new, argument-free event object on the default
            // EventBus.
            override fun onReceive(context: Context, intent: Intent) = EventBus.getDefault().post(ConnectivityChangeEvent())
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    private fun disableComponents(context: Context, components: List<Class<*>>) {
        val packageManager = context.packageManager
        for (component in components) {
            // DONT_KILL_APP keeps the running process alive while the component state changes.
            packageManager.setComponentEnabledSetting(
                ComponentName(context, component),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        }
    }
}
