/*
 * Clears showReanalyzeConfirm and nothing else, unlike ConfirmReanalyze, which also reanalyzes.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissReanalyze(private val showReanalyzeConfirm: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showReanalyzeConfirm.value = false
    }
}
