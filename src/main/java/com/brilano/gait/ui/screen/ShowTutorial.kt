/*
 * Raises the tutorial flag to true; this callback only ever turns it on.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowTutorial(private val showTutorial: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showTutorial.value = true
    }
}
