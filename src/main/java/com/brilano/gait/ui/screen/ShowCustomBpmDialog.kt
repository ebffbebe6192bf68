/*
 * Opens the custom BPM dialog by setting the shared flag to true.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowCustomBpmDialog(private val customBpmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        customBpmDialog.value = true
    }
}
