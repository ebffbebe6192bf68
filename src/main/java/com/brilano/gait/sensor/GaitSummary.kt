/*
 * Holds an immutable set of gait metrics. The scores, freezing fields and gait type default to
 * zero or NORMAL when not given.
 */
package com.brilano.gait.sensor

data class GaitSummary(
    val totalSteps: Int,
    val averageCadence: Double,
    val averageStepLength: Double,
    val averageSpeed: Double,
    val stepVariability: Double,
    val totalTurns: Int,
    val isWalking: Boolean,
    val gaitScore: Double,
    val bradykinesiaScore: Double = 0.0,
    val freezingScore: Double = 0.0,
    val fogEpisodeCount: Int = 0,
    val fogRatio: Double = 0.0,
    val gaitType: GaitType = GaitType.NORMAL
)
