/*
 * Copies the session's raw CSV file byte for byte into the stream opened for the target Uri. It
 * returns true on success, and false when the file or stream is missing or any exception is
 * thrown.
 */
package com.brilano.gait.viewmodel

import android.app.Application
import android.net.Uri
import android.util.Log
import com.brilano.gait.data.GaitSession
import java.io.FileInputStream

internal class ExportRawCsvToUriOk(
    private val viewModel: GaitViewModel,
    private val session: GaitSession,
    private val uri: Uri,
) {
    operator fun invoke(): Boolean {
        return try {
            val sourceFile = viewModel.findRawCsvFile(session) ?: return false
            val output = viewModel.getApplication<Application>().contentResolver.openOutputStream(uri) ?: return false
            // `use` closes both streams even when the copy fails partway.
            output.use { out ->
                FileInputStream(sourceFile).use { input ->
                    input.copyTo(out)
                }
            }
            true
        } catch (e: Exception) {
            Log.e("GaitViewModel", "导出原始数据失败", e)
            false
        }
    }
}
