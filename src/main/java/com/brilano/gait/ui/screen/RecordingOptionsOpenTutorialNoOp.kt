/*
 * Holds no state, and each call to invoke does nothing at all.
 */
package com.brilano.gait.ui.screen

/**
 * No-op callback.
 */
internal object RecordingOptionsOpenTutorialNoOp : () -> Unit {
    override fun invoke() {
    }
}
