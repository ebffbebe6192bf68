/*
 * Confirm action for reanalysis: it clears showReanalyzeConfirm first, then runs onReanalyze.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ConfirmReanalyze(
    private val onReanalyze: () -> Unit,
    private val showReanalyzeConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showReanalyzeConfirm.value = false
        onReanalyze()
    }
}
