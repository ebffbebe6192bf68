/*
 * Handles a click on the profile tab: during active monitoring the switch is refused and a short
 * snackbar launches on uiScope; otherwise tab becomes PROFILE.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** PROFILE Tab onClick：监测中提示 Snackbar、否则 tab=PROFILE。 */
internal class MonitorProfileClickLambda(
    private val uiScope: CoroutineScope,
    private val isMonitoringNow: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val tab: MutableState<AppTab>,
) : Function0<Unit> {
    override fun invoke() {
        if (isMonitoringNow.value)
            // showSnackbar suspends until the snackbar closes, so it runs in a launched coroutine
            // and the click returns at once.
            uiScope.launch {
                ShowProfileBlockedSnackbarLambda(snackbarHostState).invoke()
            }
        else tab.value = AppTab.PROFILE
    }
}
