/*
 * Stores each age edit with non-digits dropped and cut to three characters, so "4a25x" becomes
 * "425".
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectEditCardAgeChange(
	private val ageText: MutableState<String>,
) : Function1<String, Unit> {
	override fun invoke(it: String) {
		ageText.value = it.filter { c -> c.isDigit() }.take(3)
		}
}
