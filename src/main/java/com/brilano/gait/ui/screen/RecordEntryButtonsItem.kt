/*
 * Renders RecordEntryButtons as a lazy list item; reading trashedCount.value inside composition
 * makes it recompose when the count changes.
 */
package com.brilano.gait.ui.screen

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

internal class RecordEntryButtonsItem(private val onOpenTrash: () -> Unit,private val trashedCount: State<Int>) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        RecordEntryButtons(trashedCount.value, onOpenTrash)
    }
}
