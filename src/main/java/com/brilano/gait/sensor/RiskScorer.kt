/*
 * Turns a stream of timed events into a risk score and level. onEvent feeds a running total and,
 * when given a timestamp, a stored list that dailyScore filters by day. Both scores add a fixed
 * penalty per event to the weighted durations and go through classify. reset clears all three
 * pieces of state.
 */
package com.brilano.gait.sensor

class RiskScorer(
    private val alertSec: Float = 4f,
    private val longWeight: Float = 2f,
    private val eventPenaltySec: Float = 15f,
    private val lowThreshold: Float = 60f,
    private val highThreshold: Float = 180f,
    private val daySec: Long = 86400
) {
    enum class Level { LOW, MEDIUM, HIGH, NONE }

    private data class Event(val startSec: Long, val durSec: Float)

    private var runningCount = 0
    private var runningWeightedSec = 0f
    private val events = mutableListOf<Event>()

    fun reset() {
        events.clear()
        runningWeightedSec = 0f
        runningCount = 0
    }

    // Events without a timestamp count toward the running score only, not the daily ones.
    fun onEvent(durSec: Float, epochSec: Long? = null) {
        if (epochSec != null) events.add(Event(epochSec, durSec))
        runningWeightedSec += weighted(durSec)
        runningCount += 1
    }

    fun level(): Level {
        val s = score
        // NONE appears only before any event, while a day with no events scores 0 and reads LOW.
        return if (runningCount == 0) Level.NONE else classify(s)
    }

    val eventCount: Int get() = runningCount
    /**
     * With the defaults, one 5-second event weighs 10, plus a 15 penalty, giving 25, which is LOW.
     */
    val score: Float get() = runningWeightedSec + runningCount * eventPenaltySec
    val weightedSec: Float get() = runningWeightedSec

    fun dailyScore(epochDay: Long): Float {
        val start = epochDay * daySec
        var total = 0f
        var cnt = 0
        for (e in events) {
            // Day N covers seconds N*daySec up to, but not including, (N+1)*daySec, in the same
            // units as the stored timestamps.
            if (e.startSec in start until start + daySec) {
                total += weighted(e.durSec)
                cnt += 1
            }
        }
        return if (cnt == 0) 0f else total + cnt * eventPenaltySec
    }

    fun dailyLevel(epochDay: Long): Level = classify(dailyScore(epochDay))

    private fun classify(s: Float): Level =
        if (s < lowThreshold) Level.LOW
        else if (s < highThreshold) Level.MEDIUM
        else Level.HIGH

    // Events lasting at least alertSec are weighted by longWeight.
    private fun weighted(durSec: Float): Float {
        val w = if (durSec >= alertSec) longWeight else 1f
        return durSec * w
    }
}
