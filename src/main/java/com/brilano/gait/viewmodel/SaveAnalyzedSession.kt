/*
 * Writes the summary's frames to a raw CSV, then writes diagnostics and stores the CSV file name
 * on the saved session.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.GaitSession

internal suspend fun saveAnalyzedSession(viewModel: GaitViewModel, saved: GaitSession, s: GaitViewModel.SessionSummary) {
    val csv = viewModel.writeRawCsv(saved, s.framesForCsv, s.frameELow, s.frameEHigh)
    // If no CSV is written, the session keeps its existing rawCsvName.
    if (csv != null) {
        viewModel.writeDiagnostics(csv)
        val updated = saved.copy(rawCsvName = csv.name)
        viewModel.repository.updateSession(updated)
    }
}
