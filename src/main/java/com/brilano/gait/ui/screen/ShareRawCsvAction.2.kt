package com.brilano.gait.ui.screen

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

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
        sessionDetailScreenShareRawCsv(
            hasDirty = hasDirty,
            pendingShareFile = pendingShareFile,
            context = context,
            onMarkShared = onMarkShared,
            csvFile = rawCsv,
        )
    }
}
