/*
 * Click handler that sets the sensor-panel flag to true; repeated clicks leave it true.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/** GaitScreenTopBarActionsLambda IconButton onClick：显示传感器面板。 */
internal class SensorPanelOpenLambda(
    private val showSensorPanel: MutableState<Boolean>,
) : Function0<Unit> {
    override fun invoke() {
        showSensorPanel.value = true
    }
}
