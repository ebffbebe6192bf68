/*
 * Wraps a day string as a lazy list item, shown as text in the secondary color with titleMedium
 * typography.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brilano.gait.ui.theme.TextSecondary

/**
 * Day header shown above the sessions of that day.
 */
internal class RecordsDayHeader(private val day: String) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Spacing is 8 dp above and 2 dp below, with no start or end inset.
        Text(
            text = day,
            color = TextSecondary,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 2.dp),
        )
    }
}
