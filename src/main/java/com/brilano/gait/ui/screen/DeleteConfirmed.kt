/*
 * Confirms a delete by hiding the confirmation flag first and only then running the supplied
 * delete callback.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DeleteConfirmed(
    private val onDelete: () -> Unit,
    private val showDeleteConfirm: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteConfirm.value = false
        onDelete()
    }
}
