/*
 * Forwards each analysis progress percentage into _analyzeProgress, replacing the previous value.
 */
package com.brilano.gait.viewmodel

/** 分析进度回调：把进度写入 _analyzeProgress。 */
internal class AnalyzeProgressReporter(
    private val model: GaitViewModel
) : (Int) -> Unit {
    override fun invoke(percent: Int) {
        model._analyzeProgress.value = percent
    }
}
