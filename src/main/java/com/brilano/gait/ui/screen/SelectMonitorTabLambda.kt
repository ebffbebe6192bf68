/*
 * Sets the shared tab state to MONITOR with no monitoring guard, unlike the other tab handlers.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/** 切换到 AppTab.MONITOR。 */
internal class SelectMonitorTabLambda(
    private val tab: MutableState<AppTab>,
) : Function0<Unit> {
    override fun invoke() {
        tab.value = AppTab.MONITOR
    }
}
