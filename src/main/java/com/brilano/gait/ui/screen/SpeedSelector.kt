/*
 * Returns a series point's possibly null speed, for use as a (SeriesPoint) -> Double? selector.
 */
package com.brilano.gait.ui.screen

import com.brilano.gait.data.SeriesPoint

internal object  SpeedSelector : (SeriesPoint) -> Double? {
    override fun invoke(it: SeriesPoint): Double? {
        return it.speed
    }
}
