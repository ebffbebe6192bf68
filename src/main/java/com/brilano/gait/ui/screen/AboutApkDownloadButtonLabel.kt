/*
 * Shows the bold 15sp label for the APK download button. The label text depends on the download
 * progress and the update state.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.brilano.gait.viewmodel.ApkUpdateState

internal class AboutApkDownloadButtonLabel(private val downloading: ApkUpdateState.Downloading?,
    private val apkState: ApkUpdateState?) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // A non-null downloading wins, so its percent shows even if apkState is Failed. Otherwise
        // Failed gives the retry label, and null or any other state gives download-and-install.
        androidx.compose.material3.Text(
            text = if (downloading != null) {
                "下载中 ${downloading.percent}%"
            } else if (apkState is ApkUpdateState.Failed) "重试下载" else "下载并安装",
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
