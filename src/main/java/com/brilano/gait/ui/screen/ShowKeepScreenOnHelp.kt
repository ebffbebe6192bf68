/*
 * Sets the shared help topic to KEEP_SCREEN_ON, replacing any earlier topic value.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowKeepScreenOnHelp(private val helpTopic: MutableState<RecordOptionHelp?>) : () -> Unit {
    override fun invoke() {
        helpTopic.value = RecordOptionHelp.KEEP_SCREEN_ON
    }
}
