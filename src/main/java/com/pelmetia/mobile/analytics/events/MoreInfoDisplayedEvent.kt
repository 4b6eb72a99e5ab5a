package com.pelmetia.mobile.analytics.events

/**
 * Takes no arguments, so every instance has the same name and version.
 */
class MoreInfoDisplayedEvent : SimpleAnalyticsEvent(eventName = "CKS - More Info Displayed", eventVersion = "1.0.0")
