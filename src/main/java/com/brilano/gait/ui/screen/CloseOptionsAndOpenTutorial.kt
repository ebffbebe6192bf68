/*
 * Closes the options first through onDismiss, then opens the tutorial.
 */
package com.brilano.gait.ui.screen

internal class CloseOptionsAndOpenTutorial(private val onDismiss: () -> Unit,private val onOpenTutorial: () -> Unit) : () -> Unit {
    override fun invoke() {
        onDismiss()
        onOpenTutorial()
    }
}
