/*
 * Lists the gait categories that GaitSummary.gaitType holds, defaulting to NORMAL.
 */
package com.brilano.gait.sensor

/**
 * 步态类型：帕金森步、冻结步、混合步、正常步
 */
enum class GaitType {
    NORMAL,
    PARKINSONIAN,
    FREEZING,
    MIXED
}
