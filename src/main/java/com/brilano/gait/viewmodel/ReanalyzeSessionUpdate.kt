/*
 * Re-runs gait analysis on a session's saved raw CSV and stores the refreshed metrics. Frames are
 * read, resampled to 50 Hz, replayed and summarized, and the summary is copied over the session,
 * with height applied when known. The session is then saved and retagged on the IO dispatcher, and
 * the analyzer is reset. A missing file, a short recording or any exception returns null.
 */
package com.brilano.gait.viewmodel

import android.util.Log
import com.brilano.gait.data.GaitSession
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun reanalyzeSessionUpdate(viewModel: GaitViewModel, session: GaitSession): GaitSession? {
    return try {
        val file = viewModel.findRawCsvFile(session) ?: return null
        val raw = viewModel.readSensorFrames(file)
        // Fewer than 100 raw frames is too short to reanalyze, so the stored session is left
        // unchanged.
        if (raw.size < 100) return null
        val frames = viewModel.resampleTo50Hz(raw)
        val result = viewModel.replayAnalyze(frames, ReplayProgressIgnorer)
        // The raw CSV holds only the frames kept by the first cut, so none are cut again.
        val summary = viewModel.summarizeResult(result, raw, viewModel.parseWatchdogFromNote(session.note), tailSec = 0.0)
        // Height adjustment runs only when userHeightCm is positive; zero or negative keeps the
        // summary values as they are.
        val updated = session.copy(
            totalSteps = summary.totalSteps,
            averageCadence = summary.avgCadence,
            averageStepLength = summary.stepLength,
            averageSpeed = summary.avgSpeed,
            stepVariability = summary.variability,
            turnCount = summary.turnCount,
            gaitScore = summary.avgScore,
            validDurationSeconds = summary.trimmedLimitSec.toLong(),
            walkingSeconds = summary.walkingSeconds,
            seriesJson = summary.seriesJson,
            eventsJson = summary.eventsJson,
            freezeEpisodeCount = summary.freezeEpisodeCount,
            note = summary.note,
        ).let { if (session.userHeightCm > 0) viewModel.applyHeight(it, session.userHeightCm) else it }
        viewModel.repository.updateSession(updated)
        // Retagging waits for the session update above, so it works from the saved values.
        withContext(Dispatchers.IO) {
            ReanalyzeSessionRetag(viewModel, updated)()
        }
        viewModel.gaitAnalyzer.reset()
        updated
    } catch (e: Exception) {
        Log.e("GaitViewModel", "重新分析失败", e)
        null
    }
}
