/*
 * Shared singleton no-argument callback that does nothing each time it is invoked.
 */
package com.brilano.gait.ui.screen

internal object MonitorPaneNoOp : () -> Unit {
    override fun invoke() = Unit
}
