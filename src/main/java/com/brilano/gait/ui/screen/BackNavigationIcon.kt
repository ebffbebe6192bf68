/*
 * Wraps a back-arrow icon button as a composable function object. A click never calls onBack
 * directly. It hands requestLeave the hasDirty flag, onBack and a setter that writes
 * showLeaveConfirm, so requestLeave decides what happens.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class BackNavigationIcon(
    private val hasDirty: Boolean,
    private val onBack: () -> Unit,
    private val showLeaveConfirm: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(
            onClick = { requestLeave(hasDirty, onBack) { showLeaveConfirm.value = it } },
            content = { Icon(Icons.Default.ArrowBack, contentDescription = "返回") },
        )
    }
}
