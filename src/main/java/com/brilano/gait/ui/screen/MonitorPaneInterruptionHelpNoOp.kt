/*
 * A stateless singleton whose invoke returns immediately without side effects.
 */
package com.brilano.gait.ui.screen

/**
 * No-op callback.
 */
internal object MonitorPaneInterruptionHelpNoOp : () -> Unit {
    override fun invoke() {
    }
}
