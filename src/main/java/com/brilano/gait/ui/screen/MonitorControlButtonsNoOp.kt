/*
 * Singleton callback for monitor control buttons; invoking it has no effect.
 */
package com.brilano.gait.ui.screen

internal object MonitorControlButtonsNoOp : () -> Unit {
    override fun invoke() = Unit
}
