/*
 * Dismiss action that only clears showDeleteConfirm, so nothing is deleted.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissDeleteConfirm(
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
    }
}
