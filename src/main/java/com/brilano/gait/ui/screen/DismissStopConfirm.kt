/*
 * Hides the stop confirmation by clearing its flag, leaving monitoring itself running untouched.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissStopConfirm(private val showStopConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showStopConfirm.value = false
    }
}
