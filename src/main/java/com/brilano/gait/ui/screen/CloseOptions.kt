/*
 * Clears the options-open request flag, so anything reading that state sees options closed.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class CloseOptions(private val optionsOpenRequest: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        optionsOpenRequest.value = false
    }
}
