/*
 * Fills the check-update button with an 18dp refresh icon, an 8dp gap and a 16sp label. The label
 * switches to an in-progress wording while a check is running.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brilano.gait.viewmodel.UpdateCheckResult

internal class AboutCheckUpdateButtonContent(private val checkResult: UpdateCheckResult?) {
    @Composable
    operator fun invoke(scope: RowScope) {
        androidx.compose.material3.Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        // Modifier.size sets both width and height to 8dp. Beside the icon, the width is the gap
        // before the label.
        androidx.compose.foundation.layout.Spacer(
            modifier = Modifier.size(8.dp)
        )
        androidx.compose.material3.Text(
            text = if (checkResult is UpdateCheckResult.Checking) "正在检查…" else "检查更新",
            fontSize = 16.sp
        )
    }
}
