/*
 * Holds a session's turn times and its freeze and turn intervals, in seconds.
 */
package com.brilano.gait.data

data class SessionEvents(
    val turns: List<Double>,
    val freezes: List<Pair<Double, Double>>,
    val turnSpans: List<Pair<Double, Double>> = emptyList()
) {
    /**
     * This is null without spans, and negative spans count as zero. For example, (1.0,3.5) and
     * (4.0,5.0) give 1.75.
     */
    val averageTurnDurationSec: Double?
        get() = if (turnSpans.isEmpty()) null
        else turnSpans.map { (start, end) -> (end - start).coerceAtLeast(0.0) }.average()

    val turnDurationsSec: List<Double>
        get() = turnSpans.map { (start, end) -> (end - start).coerceAtLeast(0.0) }
}
