/*
 * Clears the leave-confirmation flag without calling any back navigation.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissLeaveConfirm(
    private val showLeaveConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLeaveConfirm.value = false
    }
}
