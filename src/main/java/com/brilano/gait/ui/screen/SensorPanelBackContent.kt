/*
 * Draws a back-arrow icon button that runs the given onBack callback on each tap.
 */
package com.brilano.gait.ui.screen

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SensorPanelBackContent(
    private val onBack: () -> Unit
) {
    @Composable
    operator fun invoke() {
        IconButton(onClick = onBack) {
            // The icon carries no accessibility label, since contentDescription is null.
            Icon(Icons.Filled.ArrowBack, contentDescription = null)
        }
    }
}
