/*
 * Confirms a stop: the confirmation flag is cleared first, and only then is the view model asked
 * to stop monitoring.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.viewmodel.GaitViewModel

internal class StopMonitoringConfirm(
    private val viewModel: GaitViewModel, private val showStopConfirm: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showStopConfirm.value = false
        viewModel.stopMonitoring()
    }
}
