/*
 * Toggles the phone position choice: picking the currently selected value again resets it to an
 * empty string.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardPositionChange(
	private val position: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		position.value = if (position.value == it) "" else it
		}
}
