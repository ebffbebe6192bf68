package com.brilano.gait.ui.screen

/**
 * Reports the opposite of the no-more-hint value captured when it was built.
 */
internal class NoMoreHintToggleAction(
    private val onNoMoreChange: (Boolean) -> Unit,
    private val noMoreHint: Boolean,
) : () -> Unit {
    override fun invoke() {
        onNoMoreChange(!noMoreHint)
    }
}
