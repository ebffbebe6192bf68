/*
 * Singleton whose invoke has an empty body, so calls change nothing.
 */
package com.brilano.gait.ui.screen

/**
 * No-op callback.
 */
internal object MonitorPaneOpenOptionsNoOp : () -> Unit {
    override fun invoke() {
    }
}
