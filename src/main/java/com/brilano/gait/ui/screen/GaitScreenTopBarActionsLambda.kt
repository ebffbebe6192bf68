/*
 * Supplies the top app bar actions: while the monitor tab is selected it shows a settings icon
 * button whose click sets the sensor-panel flag to true.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/** TopAppBar actions：监测 Tab 下显示打开传感器面板的按钮。 */
internal class GaitScreenTopBarActionsLambda(
    private val tab: MutableState<AppTab>,
    private val showSensorPanel: MutableState<Boolean>,
) {
    @Composable
    fun invoke(rowScope: RowScope) {
        if (tab.value == AppTab.MONITOR)
            // remember keeps one click object across recompositions of this branch; leaving the
            // monitor tab drops it and creates a new one on return.
            IconButton(onClick = remember { SensorPanelOpenLambda(showSensorPanel) }, content = { Icon(Icons.Filled.Settings, contentDescription = null) })
    }
}
