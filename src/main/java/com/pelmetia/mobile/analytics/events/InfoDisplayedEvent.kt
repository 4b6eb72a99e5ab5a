package com.pelmetia.mobile.analytics.events

/**
 * Takes no arguments, so every instance has the same name and version.
 */
class InfoDisplayedEvent : SimpleAnalyticsEvent(eventName = "CKS - Info Displayed", eventVersion = "1.0.0")
