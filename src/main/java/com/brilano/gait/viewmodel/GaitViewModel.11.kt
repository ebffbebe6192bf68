package com.brilano.gait.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class GaitViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Values are kept as display strings; step length starts as a dash rather than a number, while
     * the counts start at zero.
     */
    private val _stepLength = MutableStateFlow("—")
    private val _totalSteps = MutableStateFlow("0")
    private val _turnCount = MutableStateFlow("0")

    /**
     * Exposed as read-only StateFlow, so only this view model can change what the screen shows.
     */
    val stepLength: StateFlow<String> = _stepLength
    val totalSteps: StateFlow<String> = _totalSteps
    val turnCount: StateFlow<String> = _turnCount

    // Results of one walking session.
    private data class SessionSummary(
        val trimmedLimitSec: Double,
        val totalSteps: Int, val avgCadence: Double, val avgSpeed: Double,
        val avgScore: Double, val stepLength: Double, val variability: Double,
        val turnCount: Int, val walkingSeconds: Long, val seriesJson: String,
        val eventsJson: String,
        val freezeEpisodeCount: Int, val note: String,
        val framesForCsv: List<com.brilano.gait.data.SensorFrame>,
        val frameELow: FloatArray? = null,
        val frameEHigh: FloatArray? = null
    )

}
