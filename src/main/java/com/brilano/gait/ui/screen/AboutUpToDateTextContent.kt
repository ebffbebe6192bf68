/*
 * Shows the green up-to-date message, which includes the current version, inside 16dp padding with
 * a 22sp line height.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.viewmodel.UpdateCheckResult

internal class AboutUpToDateTextContent(private val checkResult: UpdateCheckResult) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // The cast expects checkResult to be UpToDate, and any other subtype throws
        // ClassCastException here. For example, currentVersion 2.1 gives "已是最新版本（v2.1）".
        val text = "已是最新版本（v${(checkResult as UpdateCheckResult.UpToDate).currentVersion}）"
        androidx.compose.material3.Text(
            text = text,
            modifier = Modifier.padding(16.dp),
            color = AccentGreen,
            fontSize = 14.sp,
            lineHeight = 22.sp
        )
    }
}
