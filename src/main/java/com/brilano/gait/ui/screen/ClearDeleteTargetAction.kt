/*
 * Clears the shared pending-delete session without deleting anything, packaged as a reusable
 * callback.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.GaitSession

internal class ClearDeleteTargetAction(
    private val deleteTarget: MutableState<GaitSession?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
