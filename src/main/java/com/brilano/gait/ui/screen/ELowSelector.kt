package com.brilano.gait.ui.screen

import com.brilano.gait.data.SeriesPoint

/**
 * Reads a point's eLow for the energy chart.
 */
internal val ELowSelector: (SeriesPoint) -> Double = { point -> point.eLow }
