/*
 * Puts an updated session into the selection only when the ids match; a null selection or a
 * different id leaves it unchanged.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

import com.brilano.gait.data.GaitSession

internal class SelectedSessionUpdater(
    val selectedSession: MutableState<GaitSession?>
) : (GaitSession) -> Unit {
    override fun invoke(updated: GaitSession) {
        if (selectedSession.value?.id == updated.id) selectedSession.value = updated
    }
}
