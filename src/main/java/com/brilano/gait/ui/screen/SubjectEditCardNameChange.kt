/*
 * Stores each name edit as typed; surrounding spaces are trimmed only when the record is saved.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardNameChange(
	private val name: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		name.value = it
	}
}
