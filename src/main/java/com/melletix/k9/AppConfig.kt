package com.melletix.k9

/**
 * How the app configures the core: the app components (activities, services, receivers) of the
 * core that this app does not use and that are switched off at start.
 */
class AppConfig(val componentsToDisable: List<Class<*>>)
