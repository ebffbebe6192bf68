package com.brilano.gait.data

/**
 * 윈도 단위 보행 지표.
 *
 * `cadence`   분당 발걸음수(SPM).
 * `speed`     보행 속도.
 * `steps`     걸음 수.
 */
data class SeriesPoint(
    val t: Long,
    val cadence: Double,
    val speed: Double,
    val isWalking: Boolean,
    val gaitScore: Double,
    val eLow: Double,
    val eHigh: Double,
    val steps: Int = 0,
)
