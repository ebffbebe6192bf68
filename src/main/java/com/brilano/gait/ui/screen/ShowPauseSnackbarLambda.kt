/*
 * Shows a short snackbar with no action, asking the user to pause or stop monitoring before
 * opening records.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState

/** MonitorRecordsClickLambda：监测中切换到记录时提示请先暂停或停止。 */
internal class ShowPauseSnackbarLambda(
    private val snackbarHostState: SnackbarHostState,
) {
    suspend fun invoke() {
        // Suspends until the snackbar closes; a call made while another is showing waits in the
        // host's queue.
        snackbarHostState.showSnackbar(
            message = "请暂停或停止监测后访问记录！",
            actionLabel = null,
            withDismissAction = false,
            duration = SnackbarDuration.Short
        )
    }
}
