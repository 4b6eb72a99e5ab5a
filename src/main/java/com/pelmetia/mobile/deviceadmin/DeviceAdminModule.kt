/*
 * Registers Koin definitions for device administration, exposing the policy and encryption-status
 * singletons through their interfaces and supplying the system DevicePolicyManager.
 */
package com.pelmetia.mobile.deviceadmin

import android.app.admin.DevicePolicyManager
import android.content.Context
import com.melletix.k9.protocol.eas.DevicePolicy
import org.koin.dsl.module.applicationContext

val deviceAdminModule = applicationContext {
    bean { DeviceAdminPolicy(get()) }.bind(DevicePolicy::class)
    bean { DeviceAdminEncryptionStatus(get(), get()) }.bind(DeviceSecurityStatus::class)
    // A factory, so each injection looks the manager up from the Context again.
    factory { get<Context>().getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager }
}

fun getModule() = deviceAdminModule
