package com.brilano.gait.ui.screen

import com.brilano.gait.data.SeriesPoint

/**
 * Reads a point's eHigh for the energy chart.
 */
internal val EHighSelector: (SeriesPoint) -> Double = { point -> point.eHigh }
