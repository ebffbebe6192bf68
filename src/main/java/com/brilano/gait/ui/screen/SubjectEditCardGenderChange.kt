package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

/**
 * Picking a different gender replaces the value, so at most one gender is ever held.
 */
internal class SubjectEditCardGenderChange(
	private val gender: MutableState<String>,
) : Function1<String, Unit> {
	// Selecting the current gender again clears the choice
	override fun invoke(it: String) {
		gender.value = if (gender.value == it) "" else it
		}
}
