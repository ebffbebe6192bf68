/*
 * Shows the add form and clears the editing id, so the form opens as a new entry.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class SubjectManagerScreenAddClick(
	private val showAdd: MutableState<Boolean>,
	private val editingId: MutableState<Long?>,
) : Function0<Unit> {
	override fun invoke() {
		showAdd.value = true
		editingId.value = null
		}
}
