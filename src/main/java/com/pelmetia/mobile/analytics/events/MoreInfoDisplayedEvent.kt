/*
 * Declares the more-info-displayed analytics event with a fixed name and version.
 */
package com.pelmetia.mobile.analytics.events

class MoreInfoDisplayedEvent : SimpleAnalyticsEvent("CKS - More Info Displayed", "1.0.0")
