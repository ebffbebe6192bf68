package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class DeleteActionIcon(private val showDeleteConfirm: MutableState<Boolean>) :
    @Composable RowScope.() -> Unit {
    @Composable
    override fun RowScope.invoke() {
        // Tapping only opens the confirmation dialog. DismissDeleteConfirm closes it again without
        // deleting.
        IconButton(
            onClick = { showDeleteConfirm.value = true },
            content = `ComposableSingletons$SessionDetailScreenKt`.INSTANCE.`lambda-19$app_release`,
        )
    }
}
