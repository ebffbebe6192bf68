/*
 * Sets the health choice, and clears it to empty when the already selected value is picked again.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardHealthChange(
	private val health: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		health.value = if (health.value == it) "" else it
		}
}
