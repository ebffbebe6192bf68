/*
 * Clears the option help topic by setting the shared state to null.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState

internal class DismissOptionHelp(private val helpTopic: MutableState<RecordOptionHelp?>) : () -> Unit {
    override fun invoke() {
        helpTopic.value = null
    }
}
