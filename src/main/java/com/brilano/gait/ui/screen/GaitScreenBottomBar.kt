/*
 * Draws the bottom navigation as a 1dp divider above a row of three tabs: monitor, records and
 * profile. Each tab counts as selected by comparing the shared tab state with its own AppTab
 * value, so any write to tab.value recomposes the highlight. All three click handlers are built
 * from this class's constructor state. Only the records and profile handlers also receive the
 * coroutine scope, the monitoring-status state and the snackbar host.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilano.gait.ui.theme.AccentBlue
import com.brilano.gait.ui.theme.AccentGreen
import com.brilano.gait.ui.theme.AccentOrange
import com.brilano.gait.ui.theme.LightSurfaceVariant
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the state and helpers the tab handlers need, so the bar can be built once and then called
 * like a composable.
 */
internal class GaitScreenBottomBar(
    private val tab: MutableState<AppTab>,
    private val uiScope: CoroutineScope,
    private val isMonitoringNow: State<Boolean>,
    private val snackbarHostState: SnackbarHostState,
) {
    /**
     * As a composable operator, an instance is drawn by calling it directly; it reads tab.value
     * and so recomposes whenever the selected tab changes.
     */
    @Composable
    operator fun invoke() {
        Column(modifier = Modifier.fillMaxWidth()) {
            // Divider line above the tab row
            Box(modifier = Modifier.fillMaxWidth().height(1.dp).background(LightSurfaceVariant))
            // Inset padding comes before the fixed height, so the row is BOTTOM_BAR_CONTENT_HEIGHT
            // plus the navigation-bar inset tall; with a 24dp inset, the tabs still get the full
            // constant height above it.
            Row(
                modifier = Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars)
                    .height(BOTTOM_BAR_CONTENT_HEIGHT),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // remember with no keys keeps the first SelectMonitorTabLambda instance across
                // recompositions, bound to the same tab state object.
                BottomTabItem(
                    selected = tab.value == AppTab.MONITOR,
                    onClick = remember { SelectMonitorTabLambda(tab) },
                    icon = Icons.Default.PlayArrow,
                    label = "监测",
                    accentColor = AccentGreen,
                )
                // Unlike the monitor tab, this handler is constructed anew on every recomposition
                // and is passed the scope, status state, snackbar host and tab.
                BottomTabItem(
                    selected = tab.value == AppTab.RECORDS,
                    onClick = MonitorRecordsClickLambda(uiScope, isMonitoringNow, snackbarHostState, tab),
                    icon = Icons.Default.List,
                    label = "记录",
                    accentColor = AccentBlue,
                )
                // Built on each recomposition from the same four dependencies as the records
                // handler, but through its own handler class.
                BottomTabItem(
                    selected = tab.value == AppTab.PROFILE,
                    onClick = MonitorProfileClickLambda(uiScope, isMonitoringNow, snackbarHostState, tab),
                    icon = Icons.Default.Person,
                    label = "我的",
                    accentColor = AccentOrange,
                )
            }
        }
    }
}
