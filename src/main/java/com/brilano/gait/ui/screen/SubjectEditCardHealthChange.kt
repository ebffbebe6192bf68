package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Tapping the selected health option again clears it back to "".
 */
internal class SubjectEditCardHealthChange(
	private val healthDelegate: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		healthDelegate.value = if (healthDelegate.value == it) "" else it
		}
}
