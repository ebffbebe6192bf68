/*
 * Stores the chosen GaitSession in shared nullable state; this callback only sets a session and
 * never resets it to null.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import com.brilano.gait.data.GaitSession

internal class SelectSession(
    private val selectedSession: MutableState<GaitSession?>
) : (GaitSession) -> Unit {
    override fun invoke(it: GaitSession) {
        selectedSession.value = it
    }
}
