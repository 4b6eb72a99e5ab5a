package com.pelmetia.mobile.analytics.events

import com.pelmetia.mobile.analytics.EventProperties
import com.pelmetia.mobile.common.Clock
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone

/**
 * Times an event as named stages. The overall time runs from the first started stage to the most
 * recent endStage call.
 */
abstract class StagedTimedEvent(
    /**
     * The clock used to time the stages of the event.
     */
    private val clock: Clock,
    /**
     * If this parameter is true, then an [AssertionError] will be thrown when computing the elapsed
     * time or adding stage information to [EventProperties] if there was no completed stage.
     * Otherwise a 0-duration elapsed time will be returned and no stages will be added to the event.
     */
    private val strictMode: Boolean = false,
    eventName: String,
    eventVersion: String
) : AnalyticsEvent(eventName, eventVersion) {
    inner class Stage {
        val startWallTime: Long = wallTimeOf(this@StagedTimedEvent)
        val startMonotonicTime: Long = monotonicTimeOf(this@StagedTimedEvent)
        var endWallTime: Long? = null
            private set
        var endMonotonicTime: Long? = null
            private set

        fun hasEnded(): Boolean {
            return endWallTime != null
        }

        val elapsedTimeInMs: Long
            get() = if (endWallTime == null) 0 else endWallTime!! - startWallTime

        fun end(): Long {
            // hasEnded checks only endWallTime, so both end times are set together here.
            endMonotonicTime = monotonicTimeOf(this@StagedTimedEvent);
            endWallTime = wallTimeOf(this@StagedTimedEvent);
            return endWallTime!!;
        }
    }

    /**
     * The start time of the event.
     */
    private var startTime: Long? = null

    /**
     * The end time of the event.
     */
    private var endTime: Long? = null
    /**
     * LinkedHashMap keeps stages in start order, and populate emits them in that order.
     */
    private val stages: MutableMap<String, Stage> = LinkedHashMap()

    /**
     * The overall elapsed time of the event, based on the time between connecting the start time and
     * the end time.
     * @return the overall elapsed time between the start time and end time, or if [Stage]s have
     * been used, the time between the start of the first started stage and the end of the latest
     * ended stage.
     * @throws AssertionError if there were no completed stages and [strictMode] is true.
     */
    fun getElapsedTimeInMs(): Long {
        synchronized(this) {
            val startTime = this.startTime
            val endTime = this.endTime;

            if (startTime != null && endTime != null) {
                // Example: first stage started at 1000 and last endStage at 1800 gives 800.
                return endTime - startTime;
            } else if (strictMode) {
                throw AssertionError("Unable to compute elapsed time - no completed stage found");
            } else {
                return 0;
            }
        }
    }

    fun startStage(stageName: String) {
        synchronized(this) {
            // In non-strict mode a repeated start is ignored, and the stage keeps its original
            // start time.
            if (stages.containsKey(stageName)) {
                if (strictMode) {
                    throw AssertionError("Stage '$stageName' has already been started")
                }
            } else {
                val stage = Stage()
                // Only the first started stage sets the overall start.
                if (startTime == null) {
                    startTime = stage.startWallTime
                }
                stages[stageName] = stage
            }
        }
    }

    fun endStage(stageName: String) {
        synchronized(this) {
            val stage = stages[stageName]
            // Every endStage call moves the overall end to now. In non-strict mode this includes
            // calls for unknown stages.
            endTime = if (stage != null)
                stage.end()
            else {
                if (strictMode) {
                    throw AssertionError("Stage '$stageName' hasn't been started yet")
                } else {
                    clock.wallTime()
                }
            }
        }
    }

    override fun populate(props: EventProperties) {
        synchronized(this) {
            for ((stageName, stage) in this.stages) {
                if (stage.hasEnded()) {
                    props["stage.$stageName.startTime"] = formatTime(stage.startWallTime)
                    props["stage.$stageName.endTime"] = formatTime(stage.endWallTime!!)
                    props["stage.$stageName.elapsedTimeInMs"] = stage.elapsedTimeInMs
                } else {
                    // In non-strict mode, stages that were started but not ended are left out of
                    // the properties.
                    if (strictMode) {
                        throw AssertionError("Stage '$stageName' hasn't ended yet")
                    }
                }
            }
            // In strict mode this throws when endStage was never called.
            props["elapsedTimeInMs"] = getElapsedTimeInMs();
        }
    }

    private fun formatTime(instant: Long) = synchronized(utcFormat) { utcFormat.format(Date(instant)) }

    companion object {
        // The zone is fixed to UTC, so formatted times always end in +0000. Shared by all events,
        // so formatTime locks it.
        private val utcFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // Used by Stage to read the monotonic and wall time of the outer event

        private fun monotonicTimeOf(t: StagedTimedEvent): Long {
            return t.monotonicTime()
        }

        private fun wallTimeOf(t: StagedTimedEvent): Long {
            return t.wallTime()
        }
    }

    private fun wallTime(): Long {
        return clock.wallTime()
    }

    private fun monotonicTime(): Long {
        return clock.monotonicTime()
    }
}
