/*
 * Runs the raw CSV copy on the IO dispatcher, then hands its Boolean outcome to onResult back on
 * the caller's coroutine context, so the callback never runs on the IO thread.
 */
package com.brilano.gait.viewmodel

import android.net.Uri
import com.brilano.gait.data.GaitSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class ExportRawCsvToUri(
    private val onResult: (Boolean) -> Unit,
    private val viewModel: GaitViewModel,
    private val session: GaitSession,
    private val uri: Uri,
) {
    suspend operator fun invoke() {
        val result = withContext(Dispatchers.IO) {
            ExportRawCsvToUriOk(
                viewModel = viewModel,
                session = session,
                uri = uri,
            )()
        }
        onResult(result)
    }
}
