/*
 * Shows the short snackbar with no action used when the profile tab is blocked during monitoring.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** MonitorProfileClickLambda：监测中切换到 PROFILE 时提示请先暂停或停止。 */
internal class ShowProfileBlockedSnackbarLambda(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun invoke() {
        // Same settings as the records prompt with a different message; without a dismiss button
        // it closes only when the Short duration ends.
        snackbarHostState.showSnackbar(
            message = "请暂停或停止监测后访问！",
            actionLabel = null,
            withDismissAction = false,
            duration = SnackbarDuration.Short
        )
    }
}
