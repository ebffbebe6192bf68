/*
 * Writes each condition edit unchanged into the shared state; trimming happens only when the
 * record is saved.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardConditionChange(
	private val condition: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		condition.value = it
	}
}
