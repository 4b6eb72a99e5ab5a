/*
 * Analytics event that records which deprecation-prompt option was chosen, stored under the
 * optionType property as the option's public name.
 */
package com.pelmetia.mobile.analytics.events

import com.pelmetia.mobile.analytics.EventProperties

class OptionSelectedEvent(private val optionType: DeprecationInAppPromptOptionType) : AnalyticsEvent("In-App Prompt for App deprecation - Option Selected", "1.0.0") {
    override fun populate(props: EventProperties) {
        props["optionType"] = optionType.getPublicName()
    }
}
