/*
 * Sets the subject-manager flag to true; this callback has no way to lower it again.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowSubjectManager(private val showSubjectManager: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showSubjectManager.value = true
    }
}
