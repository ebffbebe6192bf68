/*
 * Sets the about flag to true; this callback never sets it back to false.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class ShowAbout(
    private val showAbout: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showAbout.value = true
    }
}
