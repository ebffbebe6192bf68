package com.brilano.gait.viewmodel

import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SeriesPoint

/**
 * Generated equals compares the FloatArray fields by reference, not by contents.
 */
internal data class AnalysisResult(
    val series: List<SeriesPoint>,
    val turnSpans: List<Pair<Double, Double>>,
    val freezeSpans: List<Pair<Double, Double>>,
    val analyzedFrames: List<SensorFrame> = emptyList(),
    val frameELow: FloatArray? = null,
    val frameEHigh: FloatArray? = null,
    // The analyzer's step length and variability at each walking series point, keyed by its t.
    val walkingGait: Map<Long, Pair<Double, Double>> = emptyMap()
)
