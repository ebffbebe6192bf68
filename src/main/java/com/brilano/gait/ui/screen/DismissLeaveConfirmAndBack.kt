/*
 * Clears the leave-confirmation flag, then calls onBack, so the flag is already false when
 * navigation runs.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissLeaveConfirmAndBack(
    private val onBack: () -> Unit,
    private val showLeaveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = false
        onBack()
    }
}
