/*
 * Hides the add form by setting its visibility flag to false and leaves the editing id unchanged.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectManagerScreenCancel(
	private val showAdd: MutableState<Boolean>,
) : Function0<Unit> {
	override fun invoke() {
		showAdd.value = false
	}
}
