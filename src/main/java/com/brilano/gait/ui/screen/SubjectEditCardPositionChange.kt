package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Tapping the selected position again clears it back to "".
 */
internal class SubjectEditCardPositionChange(
	private val positionDelegate: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		positionDelegate.value = if (positionDelegate.value == it) "" else it
		}
}
