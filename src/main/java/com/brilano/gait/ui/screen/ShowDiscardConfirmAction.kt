package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Opens the discard confirmation by setting the shared flag to true; repeated calls keep it true.
 */
internal class ShowDiscardConfirmAction(
    private val showDiscardConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDiscardConfirm.value = true
    }
}
