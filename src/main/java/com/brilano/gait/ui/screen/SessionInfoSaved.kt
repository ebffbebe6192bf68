/*
 * After session info is saved, replaces the selection unconditionally, with no id check, then
 * shows a short confirmation toast.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.brilano.gait.data.GaitSession

internal class SessionInfoSaved(
    private val context: Context,
    val selectedSession: MutableState<GaitSession?>
) : (GaitSession) -> Unit {
    override fun invoke(updated: GaitSession) {
        selectedSession.value = updated
        Toast.makeText(context, "记录信息已保存", Toast.LENGTH_SHORT).show()
    }
}
