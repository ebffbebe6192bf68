package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Stores whether the session info has unsaved changes.
 */
private fun InfoDirtyChanged(
    infoDirty: MutableState<Boolean>,
) = { value: Boolean ->
    infoDirty.value = value
}
