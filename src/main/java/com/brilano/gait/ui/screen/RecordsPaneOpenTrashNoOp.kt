/*
 * Stateless singleton; invoking it performs no work and changes no state.
 */
package com.brilano.gait.ui.screen

/**
 * No-op callback.
 */
internal object RecordsPaneOpenTrashNoOp : () -> Unit {
    override fun invoke() {
    }
}
