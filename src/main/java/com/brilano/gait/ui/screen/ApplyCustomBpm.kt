package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ApplyCustomBpm(private val bpmText: MutableState<String>,private val onMetronomeBpmChange: (Int) -> Unit,private val customBpmDialog: MutableState<Boolean>) : () -> Unit {
    /**
     * Empty text sends nothing, but the dialog still closes; for example, 250 sends 200.
     */
    override fun invoke() {
        // Apply the typed value clamped to 20..200, then close the dialog.
        bpmText.value.toIntOrNull()?.let { onMetronomeBpmChange(it.coerceIn(20, 200)) }
        customBpmDialog.value = false
    }
}
