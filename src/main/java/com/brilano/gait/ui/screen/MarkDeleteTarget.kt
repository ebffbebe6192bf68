/*
 * Stores the captured session in the shared delete target state, replacing any earlier value.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.GaitSession

internal class MarkDeleteTarget(private val session: GaitSession,private val deleteTarget: MutableState<GaitSession?>) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = session
    }
}
