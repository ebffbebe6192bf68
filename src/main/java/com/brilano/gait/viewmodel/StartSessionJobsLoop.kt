/*
 * Keeps a draft of the monitoring session on disk while monitoring is on. At each save interval it
 * copies the view model's frames and state, then appends frames and rewrites the meta on the IO
 * dispatcher. The saved index kept on the view model tells each append where the previous one
 * stopped.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.DraftMeta
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * 监测期间的草稿落盘循环:每 2 秒把新增帧追加到草稿并重写 meta。
 * 起始索引为 0 时先在 IO 线程上处理草稿,非 0(恢复模式)则直接从该索引续写。
 */
internal class StartSessionJobsLoop(
    private val initialDraftIndex: Int,
    private val viewModel: GaitViewModel,
) {
    suspend fun run() {
        // beginDraft finishes before the index is set and before any append runs.
        if (initialDraftIndex == 0) withContext(Dispatchers.IO) { viewModel.beginDraft() }
        viewModel.draftSavedIndex = initialDraftIndex
        // The flag is checked only before each wait, so one more save still runs after monitoring
        // stops if the coroutine is not cancelled.
        while (viewModel._isMonitoring.value) {
            delay(GaitViewModel.DRAFT_SAVE_INTERVAL_MS)
            // The copied list keeps the appended frames and the meta frame count in step, even if
            // new frames arrive during the write.
            val snapshot = viewModel._sensorFrames.toList()
            val phaseName = viewModel._phase.value.name
            val pausedMs = viewModel.pausedTotalMs
            val elapsed = viewModel._validSeconds.value.toDouble()
            val monitoringStart = viewModel.monitoringStartTime
            val recordingStart = viewModel.recordingStartTimeMs
            withContext(Dispatchers.IO) {
                // appendFrames returns the index that the next pass starts from.
                viewModel.draftSavedIndex = viewModel.draftStore.appendFrames(snapshot, viewModel.draftSavedIndex)
                viewModel.draftStore.writeMeta(DraftMeta(
                    monitoringStart,
                    recordingStart,
                    phaseName,
                    snapshot.size,
                    elapsed,
                    pausedMs,
                    System.currentTimeMillis(),
                ))
            }
        }
    }
}
