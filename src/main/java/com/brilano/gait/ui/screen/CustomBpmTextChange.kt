package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class CustomBpmTextChange(private val bpmText: MutableState<String>) : (String) -> Unit {
    /**
     * For example, "1a2b34" is stored as "123", so the value stays within 0..999.
     */
    override fun invoke(value: String) {
        // Keep only digits, at most three of them.
        bpmText.value = value.filter { typed -> typed.isDigit() }.take(3)
    }
}
