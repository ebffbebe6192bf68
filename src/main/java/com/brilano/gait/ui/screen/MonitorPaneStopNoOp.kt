/*
 * Stateless object; calling it returns at once with no side effect.
 */
package com.brilano.gait.ui.screen

/**
 * No-op callback.
 */
internal object MonitorPaneStopNoOp : () -> Unit {
    override fun invoke() {
    }
}
