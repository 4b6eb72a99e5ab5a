package com.pelmetia.mobile.secure

/**
 * Module of this package, in the getter form AppModules calls.
 */
fun getServicesModule() = servicesModule
