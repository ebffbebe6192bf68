/*
 * Cancel handler that only resets the shared confirm flag to false and discards nothing.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissConfirmAction(
    val showDiscardConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDiscardConfirm.value = false
    }
}
