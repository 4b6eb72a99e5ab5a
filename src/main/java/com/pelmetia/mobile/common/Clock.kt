/*
 * Durations should subtract two monotonicTime readings. elapsedRealtime counts from boot, includes
 * deep sleep and never jumps, whereas wall time can jump.
 */
package com.pelmetia.mobile.common

import android.os.SystemClock

/**
 * Time source for stage timing: wall time for when a stage happened, monotonic time for how long.
 */
class Clock {
    fun wallTime(): Long = System.currentTimeMillis()

    fun monotonicTime(): Long = SystemClock.elapsedRealtime()
}
