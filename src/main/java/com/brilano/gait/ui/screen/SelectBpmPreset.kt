/*
 * Passes its fixed bpm to onMetronomeBpmChange as is, with no clamping.
 */
package com.brilano.gait.ui.screen

internal class SelectBpmPreset(private val onMetronomeBpmChange: (Int) -> Unit,private val bpm: Int) : () -> Unit {
    override fun invoke() {
        onMetronomeBpmChange(bpm)
    }
}
