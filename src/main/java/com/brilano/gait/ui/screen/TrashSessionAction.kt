/*
 * Callback that asks the view model to trash one session by id, then clears the shared
 * pending-delete state.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.GaitSession
import com.brilano.gait.viewmodel.GaitViewModel

internal class TrashSessionAction(
    private val vm: GaitViewModel,
    private val session: GaitSession,
    private val deleteTarget: MutableState<GaitSession?>
) : () -> Unit {
    override fun invoke() {
        vm.trashSession(session.id)
        // Reset only after the call, so the target stays set until the request is made.
        deleteTarget.value = null
    }
}
