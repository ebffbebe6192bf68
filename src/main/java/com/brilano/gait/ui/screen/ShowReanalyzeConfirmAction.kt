package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Shows the reanalyze confirmation.
 */
private fun ShowReanalyzeConfirmAction(
    showReanalyzeConfirm: MutableState<Boolean>,
) = {
    showReanalyzeConfirm.value = true
}
