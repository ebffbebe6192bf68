package com.brilano.gait.viewmodel

/** 监测期间的实时统计。 */
data class LiveStats(
    /** 已采集帧数 */
    val frames: Int = 0,
    /** 记录时长(秒) */
    val elapsedSec: Double = 0.0,
    /** 已检测步数 */
    val steps: Int = 0,
    /** 平均采样率(Hz) */
    val avgHz: Double = 0.0,
    /** 有效采样比例 [0,1] */
    val validRatio: Double = 1.0,
    /** 是否处于中断状态 */
    val interrupted: Boolean = false,
    /** 当前中断已持续秒数 */
    val gapSec: Double = 0.0,
    /** 采集质量 */
    val quality: DataQualityLevel = DataQualityLevel.OK,
)
