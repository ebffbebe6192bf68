package com.brilano.gait.data

/** 采集进行中快照。 */
data class DraftMeta(
    val sessionStartMs: Long,
    val recordingStartMs: Long,
    val phase: String,
    val frameCount: Int,
    val elapsedSec: Double,
    val pausedTotalMs: Long,
    val updatedAtMs: Long,
)
