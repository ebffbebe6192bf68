/*
 * Inverts the editing flag on each call, turning true into false and false into true.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ToggleEditingAction(
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        editingState.value = !editingState.value
    }
}
