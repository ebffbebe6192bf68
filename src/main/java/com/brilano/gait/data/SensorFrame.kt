package com.brilano.gait.data

import java.util.Locale

/**
 * One sensor sample.
 *
 * - `timestampMs`  경과 시간(ms).
 * - `sensorNanos`  센서 타임스탬프(ns). 0(미설정)일 수 있음.
 * - `eLow/eHigh`   에너지(분석값). CSV 로 유지.
 */
data class SensorFrame(
    val timestampMs: Long,
    val ax: Float,
    val ay: Float,
    val az: Float,
    val gx: Float,
    val gy: Float,
    val gz: Float,
    val sensorNanos: Long = 0L,
    val eLow: Float = 0f,
    val eHigh: Float = 0f
) {
    // Energy values are rounded to 4 decimal places in CSV output.
    fun toCsvLine(eLow: Float = this.eLow, eHigh: Float = this.eHigh) =
        "$timestampMs,$ax,$ay,$az,$gx,$gy,$gz,$sensorNanos,${eLow.round4()},${eHigh.round4()}"

    /**
     * NaN or infinite values are written as "0" so the field stays numeric. Locale.US keeps '.' as
     * the decimal mark, because a locale comma would split the CSV field.
     */
    private fun Float.round4(): String =
        if (isNaN() || isInfinite()) "0"
        else String.format(Locale.US, "%.4f", this)

    companion object {
        // Column order must match toCsvLine and the indices read in fromCsvLine.
        const val CSV_HEADER = "timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh"

        // Prefix for optional metadata lines in CSV files.
        const val META_PREFIX = "#"

        fun fromCsvLine(line: String): SensorFrame? {
            val parts = line.split(",")
            // Only the seven motion fields are required. Missing or unparsable sensor_ns, eLow or
            // eHigh fall back to 0.
            if (parts.size < 7) return null
            // The header row fails toLong here and comes back as null.
            return try {
                SensorFrame(
                    timestampMs = parts[0].toLong(),
                    ax = parts[1].toFloat(), ay = parts[2].toFloat(), az = parts[3].toFloat(),
                    gx = parts[4].toFloat(), gy = parts[5].toFloat(), gz = parts[6].toFloat(),
                    sensorNanos = if (parts.size >= 8) parts[7].toLongOrNull() ?: 0L else 0L,
                    eLow = if (parts.size >= 9) parts[8].toFloatOrNull() ?: 0f else 0f,
                    eHigh = if (parts.size >= 10) parts[9].toFloatOrNull() ?: 0f else 0f
                )
            } catch (_: NumberFormatException) { null }
        }
    }
}
