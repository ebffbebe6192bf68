/*
 * Guards a click on the records tab: active monitoring blocks the switch and launches a pause
 * snackbar, otherwise tab becomes RECORDS.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 记录 Tab onClick：监测中提示 Snackbar、否则 tab=RECORDS。 */
internal class MonitorRecordsClickLambda(
    private val uiScope: CoroutineScope,
    private val isMonitoringNow: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
    private val tab: MutableState<AppTab>,
) : Function0<Unit> {
    override fun invoke() {
        // The state is read at click time, not captured when the object is built, so the guard
        // follows the latest monitoring value.
        if (isMonitoringNow.value)
            uiScope.launch {
                ShowPauseSnackbarLambda(snackbarHostState).invoke()
            }
        else tab.value = AppTab.RECORDS
    }
}
