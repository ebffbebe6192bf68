package com.brilano.gait.sensor

import kotlin.math.max
import kotlin.math.min

/**
 * 冻结步态检测（第 4 版）：基于 GaitAnalyzer 每帧（50Hz）给出的两路频带能量，
 * eLow = 0.5–3Hz 步行带 1 秒 RMS，eHigh = 3–6Hz 冻结（颤抖）带 1 秒 RMS。
 *
 * - 冻结：冻结带压过步行带（eHigh / (eLow + 0.05) 高于 1.8，即 GaitAnalyzer 的 fogRatio 与冻结指数阈值），
 *   且 eHigh 足够大（不是静止），连续 0.4 秒即确认一次冻结事件。
 * - 结束：比值回落后计数按每帧 5 递减，低于确认帧数即结束，避免闪烁。
 * - 一次冻结持续 4 秒以上发出一次告警（长事件）。
 * - 转身期间及转身后 1 秒（[turnInhibit]）不计冻结。
 */
class FreezeDetectorV4 {

    /** 新的冻结事件开始；参数为累计事件数。 */
    var onFreezeEvent: ((Int) -> Unit)? = null

    /** 冻结持续过长；参数为已持续秒数。 */
    var onAlert: ((Float) -> Unit)? = null

    /** 由 GaitAnalyzer 在转身及其后的不应期内置位。 */
    var turnInhibit = false

    var isFrozen = false
        private set

    var freezeCount = 0
        private set

    private var freezeFrames = 0
    private var frozenFrames = 0
    private var alerted = false

    fun onSample(eLow: Float, eHigh: Float) {
        val ratio = eHigh / (eLow + 0.05f)
        if (!turnInhibit && ratio > RATIO_THRESHOLD && eHigh > MIN_FREEZE_ENERGY) {
            freezeFrames = min(freezeFrames + 1, MAX_FREEZE_FRAMES)
            if (freezeFrames >= MIN_DURATION_FRAMES && !isFrozen) {
                isFrozen = true
                freezeCount++
                frozenFrames = 0
                alerted = false
                onFreezeEvent?.invoke(freezeCount)
            }
        } else {
            freezeFrames = max(0, freezeFrames - DECAY_FRAMES)
            if (freezeFrames < MIN_DURATION_FRAMES) isFrozen = false
        }
        if (isFrozen) {
            frozenFrames++
            if (!alerted && frozenFrames >= ALERT_FRAMES) {
                alerted = true
                onAlert?.invoke(frozenFrames / SAMPLE_RATE.toFloat())
            }
        }
    }

    /** 清除事件统计（保留转身抑制状态）。 */
    fun resetStatistics() {
        freezeCount = 0
        isFrozen = false
        freezeFrames = 0
        frozenFrames = 0
        alerted = false
    }

    fun reset() {
        resetStatistics()
        turnInhibit = false
    }

    private companion object {
        const val SAMPLE_RATE = 50
        const val RATIO_THRESHOLD = 1.8f
        /** m/s²：低于此的冻结带能量视为静止。 */
        const val MIN_FREEZE_ENERGY = 0.1f
        const val MIN_DURATION_FRAMES = 20          // 0.4 s
        const val MAX_FREEZE_FRAMES = 2 * MIN_DURATION_FRAMES
        const val DECAY_FRAMES = 5
        const val ALERT_FRAMES = 4 * SAMPLE_RATE    // 4 s
    }
}
