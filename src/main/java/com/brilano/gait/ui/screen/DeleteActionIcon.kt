/*
 * Delete icon button whose click only sets showDeleteConfirm to true. Whatever code observes that
 * state shows the confirmation, so no deletion happens in this class.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteActionIcon(private val showDeleteConfirm: MutableState<Boolean>) {
    @Composable
    operator fun invoke(scope: RowScope) {
        IconButton(
            onClick = { showDeleteConfirm.value = true },
            content = { Icon(Icons.Default.Delete, contentDescription = "删除") },
        )
    }
}
