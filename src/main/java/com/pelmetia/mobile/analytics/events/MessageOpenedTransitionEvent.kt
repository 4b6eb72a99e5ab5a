/*
 * Staged timed event for opening a message, timed by the given clock with strict mode off.
 */
package com.pelmetia.mobile.analytics.events

import com.pelmetia.mobile.common.Clock

class MessageOpenedTransitionEvent(clock: Clock) : StagedTimedEvent(
    clock = clock,
    eventName = "Transition - Message Opened",
    eventVersion = "2.0.0"
) {
}
