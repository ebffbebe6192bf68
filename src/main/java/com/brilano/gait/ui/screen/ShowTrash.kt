/*
 * Sets the trash flag to true and never resets it to false.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowTrash(private val showTrash: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTrash.value = true
    }
}
