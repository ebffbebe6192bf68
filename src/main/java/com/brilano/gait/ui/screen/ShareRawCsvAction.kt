/*
 * Offers two ways to start sharing a raw CSV file. The class clears any pending share file, then
 * passes the given file to performShareRawCsv. The private factory returns a lambda that hands an
 * existing file to shareRawCsv, together with the dirty flag and a setter that stores a file as
 * pending. When the file is null, that lambda does nothing.
 */
package com.brilano.gait.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

internal class ShareRawCsvAction(
    private val file: File,
    private val pendingShareFile: MutableState<File?>,
    private val context: Context,
    private val onMarkShared: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        // The pending state is emptied before sharing starts, so it no longer holds a file once
        // this share begins.
        pendingShareFile.value = null
        performShareRawCsv(context, onMarkShared, file)
    }
}

/**
 * Shares the raw CSV file when one exists.
 */
private fun ShareRawCsvAction(
    rawCsvFile: File?,
    hasDirty: Boolean,
    pendingShareFile: MutableState<File?>,
    context: Context,
    onMarkShared: () -> Unit,
) = {
    rawCsvFile?.let { rawCsv ->
        shareRawCsv(
            dirty = hasDirty,
            setPending = { pendingShareFile.value = it },
            context = context,
            onShared = onMarkShared,
            file = rawCsv,
        )
    }
}
