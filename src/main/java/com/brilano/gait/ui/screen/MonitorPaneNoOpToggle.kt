/*
 * Singleton Boolean callback that ignores its argument and does nothing when invoked.
 */
package com.brilano.gait.ui.screen

internal object MonitorPaneNoOpToggle : (Boolean) -> Unit {
    override fun invoke(value: Boolean) = Unit
}
