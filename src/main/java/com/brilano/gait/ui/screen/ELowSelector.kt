package com.brilano.gait.ui.screen

import com.brilano.gait.data.SeriesPoint

/**
 * Widens the non-null eLow to Double?, so it never yields null.
 */
internal val ELowSelector: (SeriesPoint) -> Double? = { point -> point.eLow }
