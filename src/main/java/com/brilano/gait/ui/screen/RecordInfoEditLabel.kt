/*
 * Shows the edit toggle's text, meaning cancel while editingState is true and fill in / modify
 * otherwise. Because it reads the state's value, it recomposes whenever that flag flips.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brilano.gait.ui.theme.AccentBlue

@Composable
internal fun RowScope.RecordInfoEditLabel(
    editingState: MutableState<Boolean>,
) {
    Text(
        if (editingState.value) "取消" else "填写 / 修改",
        color = AccentBlue,
    )
}
