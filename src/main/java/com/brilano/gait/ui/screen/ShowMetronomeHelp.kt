/*
 * Sets the shared help topic to METRONOME, overwriting any earlier value.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowMetronomeHelp(private val helpTopic: MutableState<RecordOptionHelp?>) : () -> Unit {
    override fun invoke() {
        helpTopic.value = RecordOptionHelp.METRONOME
    }
}
