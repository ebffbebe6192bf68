/*
 * Confirm handler for discarding: clears the shared confirm flag first, then runs the discard
 * callback.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DiscardConfirmAction(
    private val onDiscard: () -> Unit,
    val showDiscardConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showDiscardConfirm.value = false
        onDiscard()
    }
}
