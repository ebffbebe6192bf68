/*
 * Closes the custom BPM dialog by setting its shared flag to false.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissCustomBpmDialog(private val customBpmDialog: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        customBpmDialog.value = false
    }
}
