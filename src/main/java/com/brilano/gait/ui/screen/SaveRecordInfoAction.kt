/*
 * Turns the form state into a RecordInfo and passes it to onSave. When the form's saveAsSubject
 * flag is set, it also passes the record's profile to onSaveAsSubject, and it then leaves edit
 * mode.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.viewmodel.SubjectProfile

internal class SaveRecordInfoAction(
    private val state: RecordInfoFormState,
    private val onSave: (RecordInfo) -> Unit,
    private val onSaveAsSubject: (SubjectProfile) -> Unit,
    private val editingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val info = state.toRecordInfo()
        onSave(info)
        if (state.saveAsSubject) onSaveAsSubject(info.profile)
        // Editing is switched off only after both callbacks return, so an exception from either
        // one leaves the form in edit mode.
        editingState.value = false
    }
}
