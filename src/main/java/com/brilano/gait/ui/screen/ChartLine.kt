/*
 * Pairs a series label and color with a function that maps each SeriesPoint to its y value.
 */
package com.brilano.gait.ui.screen

import androidx.compose.ui.graphics.Color
import com.brilano.gait.data.SeriesPoint

data class ChartLine(
    val label: String,
    val color: Color,
    val yOf: (SeriesPoint) -> Double,
    val showMean: Boolean = false,
)
