/*
 * Sets the shared pending share file state back to null, dropping whatever file was waiting to be
 * shared.
 */
package com.brilano.gait.ui.screen

import androidx.compose.runtime.MutableState
import java.io.File

internal class ClearPendingShareFile(
    private val pendingShareFile: MutableState<File?>,
) : () -> Unit {
    override fun invoke() {
        pendingShareFile.value = null
    }
}
