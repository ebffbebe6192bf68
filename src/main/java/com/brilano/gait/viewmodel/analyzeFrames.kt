/*
 * Resamples the frames onto an even 50Hz timeline, then replays them for analysis while reporting
 * progress to _analyzeProgress.
 */
package com.brilano.gait.viewmodel

import com.brilano.gait.data.SensorFrame

/**
 * 先把帧重采样到 50Hz 均匀时间基，再回放分析；进度写入 _analyzeProgress。
 */
internal suspend fun GaitViewModel.analyzeFrames(allFrames: List<SensorFrame>): AnalysisResult {
    val uniform = resampleTo50Hz(allFrames)
    return replayAnalyze(uniform, AnalyzeProgressReporter(this))
}
