/*
 * Starts the application process by running the core library's early setup, then the framework's
 * onCreate, the DNS lookup setup, and dependency injection built from the core and app modules.
 * After that it initialises the mail library and core, starts analytics and shows a root warning.
 */
package com.pelmetia.mobile

import android.app.Application
import com.melletix.k9.AppConfig
import com.melletix.k9.Core
import com.melletix.k9.DI
import com.melletix.k9.K9
import com.pelmetia.mobile.analytics.AnalyticsInitializer
import com.pelmetia.mobile.rootcheck.RootChecker
import org.koin.standalone.KoinComponent
import org.koin.standalone.inject
import org.minidns.dnsserverlookup.android21.AndroidUsingLinkProperties

class App : Application(), KoinComponent {

    /**
     * Both fields are lazy injections that resolve only on first use in onCreate, so they can be
     * read only after DI.start has registered the modules that supply them.
     */
    private val analyticsInitializer: AnalyticsInitializer by inject()
    private val rootChecker: RootChecker by inject()

    override fun onCreate() {
        Core.earlyInit(this)

        super.onCreate()

        AndroidUsingLinkProperties.setup(this)

        DI.start(
            this,
            modules = Core.coreModules + AppModules.getModules()
        )

        K9.init(this)

        Core.init(this)

        analyticsInitializer.initialize()

        rootChecker.showRootWarning()
    }

    companion object {
        val settings = AppConfig(listOf())
    }
}
