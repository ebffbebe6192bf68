/*
 * Retags the session's raw CSV metadata through the view model, and does nothing when no file is
 * found.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal class ReanalyzeSessionRetag(
    private val viewModel: GaitViewModel,
    private val session: GaitSession,
) {
    suspend operator fun invoke() {
        viewModel.findRawCsvFile(session)?.let { file ->
            viewModel.retagCsvMetadata(file, session)
        }
    }
}
