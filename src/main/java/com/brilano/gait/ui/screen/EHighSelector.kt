package com.brilano.gait.ui.screen

import com.brilano.gait.data.SeriesPoint

/**
 * Widens the non-null eHigh to Double?, so it never yields null.
 */
internal val EHighSelector: (SeriesPoint) -> Double? = { point -> point.eHigh }
