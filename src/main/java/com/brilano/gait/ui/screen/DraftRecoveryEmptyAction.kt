/*
 * A do-nothing action for places that need a no-argument callback.
 */
package com.brilano.gait.ui.screen

internal object DraftRecoveryEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
