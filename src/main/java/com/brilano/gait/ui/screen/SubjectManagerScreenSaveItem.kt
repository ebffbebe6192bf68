/*
 * Passes the saved record to the callback first and then hides the add form. If the callback
 * throws, the form stays open.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.SubjectRecord

internal class SubjectManagerScreenSaveItem(
	private val onSave: (SubjectRecord) -> Unit,
	private val showAdd: MutableState<Boolean>,
) : Function1<SubjectRecord, Unit> {
	override fun invoke(it: SubjectRecord) {
		onSave(it); showAdd.value = false
		}
}
