/*
 * Declares an analytics event with a fixed name and version string.
 */
package com.pelmetia.mobile.analytics.events

class InfoDisplayedEvent : SimpleAnalyticsEvent("CKS - Info Displayed", "1.0.0")
