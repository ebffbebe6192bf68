/*
 * Sets the anti-touch locked flag to true; this callback never clears it.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class LockAntiTouch(private val antiTouchLocked: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        antiTouchLocked.value = true
    }
}
