/*
 * Builds the record to save by copying the initial record with the current values of the field
 * states, then hands it to the save callback. Fields the form does not hold keep their initial
 * values.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.SubjectRecord

internal class SubjectEditCardSave(
	private val onSave: (SubjectRecord) -> Unit,
	private val initial: SubjectRecord,
	private val name: MutableState<String>,
	private val gender: MutableState<String>,
	private val ageText: MutableState<String>,
	private val heightText: MutableState<String>,
	private val health: MutableState<String>,
	private val condition: MutableState<String>,
	private val position: MutableState<String>,
) : Function0<Unit> {
	/**
	 * An empty or unparsable age or height becomes 0, so "" gives 0. The name is trimmed, and the
	 * update time is set from the system clock when save is pressed.
	 */
	override fun invoke() {
		// The free-text condition is only kept when the health choice is "其他" (other)
		onSave(initial.copy(
			userName = name.value.trim(),
			gender = gender.value,
			age = ageText.value.toIntOrNull() ?: 0,
			heightCm = heightText.value.toIntOrNull() ?: 0,
			healthStatus = health.value,
			conditionNote = if (health.value == "其他") condition.value.trim() else "",
			phonePosition = position.value,
			updatedAtMs = System.currentTimeMillis(),
		))
		}
}
