/*
 * Keeps height to at most three digits: "1a75cm0" filters to "1750", then take(3) stores "175".
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardHeightChange(
	private val heightText: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		heightText.value = it.filter { c -> c.isDigit() }.take(3)
		}
}
