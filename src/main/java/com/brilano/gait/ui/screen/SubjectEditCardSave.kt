package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.SubjectRecord

/**
 * Builds the saved record from initial, so fields not listed here keep their original values.
 */
internal class SubjectEditCardSave(
	private val onSave: (SubjectRecord) -> Unit,
	private val initial: SubjectRecord,
	private val nameDelegate: MutableState<String>,
	private val genderDelegate: MutableState<String>,
	private val ageTextDelegate: MutableState<String>,
	private val heightTextDelegate: MutableState<String>,
	private val healthDelegate: MutableState<String>,
	private val conditionDelegate: MutableState<String>,
	private val positionDelegate: MutableState<String>,
) : Function0<Unit> {
	override fun invoke() {
		// The free-text condition is only kept when the health choice is "其他" (other)
		onSave(initial.copy(
			userName = nameDelegate.value.trim(),
			gender = genderDelegate.value,
			age = ageTextDelegate.value.toIntOrNull() ?: 0,
			heightCm = heightTextDelegate.value.toIntOrNull() ?: 0,
			healthStatus = healthDelegate.value,
			conditionNote = if (healthDelegate.value == "其他") conditionDelegate.value.trim() else "",
			phonePosition = positionDelegate.value,
			updatedAtMs = System.currentTimeMillis(),
		))
		}
}
