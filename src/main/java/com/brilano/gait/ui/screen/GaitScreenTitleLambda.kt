/*
 * Renders the top app bar title text for whichever of the three tabs the shared tab state holds,
 * in titleLarge and the primary text color.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brilano.gait.ui.theme.TextPrimary

/** TopAppBar title：按当前 Tab 显示标题（titleLarge）。 */
internal class GaitScreenTitleLambda(
    private val tab: MutableState<AppTab>,
) {
    @Composable
    fun invoke() {
        // Reading tab.value recomposes the title on tab change.
        val text = when (tab.value) { AppTab.MONITOR -> "步态监测"; AppTab.RECORDS -> "监测记录"; AppTab.PROFILE -> "我的" }
        Text(text = text, color = TextPrimary, style = MaterialTheme.typography.titleLarge)
    }
}
