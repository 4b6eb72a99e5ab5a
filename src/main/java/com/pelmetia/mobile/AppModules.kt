/*
 * Builds the app's dependency-injection module list, which App joins after the core modules before
 * starting injection.
 */
package com.pelmetia.mobile

import com.melletix.k9.controller.ControllerExtension
import com.pelmetia.mobile.account.AccountModule
import com.pelmetia.mobile.api.ApiModule
import com.pelmetia.mobile.backends.BackendModule
import com.pelmetia.mobile.config.AppModule
import com.pelmetia.mobile.deviceadmin.getModule as getDeviceAdminModule
import com.pelmetia.mobile.controller.getModule as getControllerModule
import com.pelmetia.mobile.messages.getModule as getMessagesModule
import com.pelmetia.mobile.mailstore.getModule as getMailstoreModule
import com.pelmetia.mobile.config.mailprovider.getModule as getMailProviderModule
import com.pelmetia.mobile.splashscreen.getModule as getSplashScreenModule
import com.pelmetia.mobile.setup.getModule as getSetupModule
import com.pelmetia.mobile.secure.getServicesModule
import com.pelmetia.mobile.analytics.getAnalyticsModule
import com.pelmetia.mobile.common.getAppModule
import com.pelmetia.mobile.storage.getStorageModule
import com.pelmetia.mobile.permission.PermissionModule
import com.pelmetia.mobile.template.TemplateModule
import com.pelmetia.mobile.preferences.PreferencesModule
import com.pelmetia.mobile.navigation.NavigationModule
import com.pelmetia.mobile.resources.getResourcesModule
import com.pelmetia.mobile.notification.getNotificationModule
import com.pelmetia.mobile.rootcheck.getRootCheckModule
import org.koin.dsl.context.Context
import org.koin.dsl.module.applicationContext

object AppModules {
    /**
     * Koin creates each bean from its lambda when it is first requested and then reuses it. The
     * lambdas therefore read App.settings and HttpClientHolder.client lazily, not when this object
     * is initialised.
     */
    private val appModule = applicationContext {
        bean { App.settings }
        bean("base") { HttpClientHolder.client }
        // Binding an empty list under this name means any definition that asks for
        // "controllerExtensions" gets no controller extensions from the app.
        bean("controllerExtensions") { emptyList<ControllerExtension>() }
    }
    /**
     * Each entry is a module-building function returned by its feature package. Adding a feature's
     * definitions to injection means adding its module here.
     */
    private val modules = listOf(
        appModule,
        BackendModule.getModule(),
        getResourcesModule(),
        getNotificationModule(),
        ApiModule.getModule(),
        getDeviceAdminModule(),
        AccountModule.getModule(),
        NavigationModule.getModule(),
        getMessagesModule(),
        getControllerModule(),
        AppModule.getModule(),
        getMailProviderModule(),
        getSplashScreenModule(),
        getServicesModule(),
        getAnalyticsModule(),
        getAppModule(),
        getStorageModule(),
        PermissionModule.getModule(),
        getMailstoreModule(),
        TemplateModule.getModule(),
        getSetupModule(),
        PreferencesModule.getModule(),
        getRootCheckModule()
    )

    /**
     * Returns the same stored list on every call, so calling this repeatedly builds no new
     * modules.
     */
    fun getModules(): List<() -> Context> {
        return modules
    }
}
