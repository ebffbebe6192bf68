/*
 * Counts steps live from accelerometer samples. Timestamped samples are linearly interpolated onto
 * a 20 ms grid. Each grid point's magnitude is high-pass filtered, averaged over five points and
 * passed to a hysteresis peak detector whose step-spacing limits are counted in grid frames.
 * Samples without a timestamp skip the grid, and every second one is processed directly. All state
 * is kept across calls until reset.
 */
package com.brilano.gait.sensor

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * 实时步数计数器：将传感器流内插到 50Hz 栅格 → 高通滤波 → 平滑 → 峰值检测。
 */
class LiveStepCounter {
    private companion object {
        /**
         * A 20 ms grid gives 50 Hz, so one frame is 20 ms.
         */
        const val GRID_NANOS = 20_000_000L
        const val SMOOTH_WINDOW = 5
        /**
         * At 50 Hz, 15 frames is 0.3 s and 100 frames is 2 s between counted steps.
         */
        const val MIN_PEAK_INTERVAL = 15
        const val MAX_PEAK_INTERVAL = 100
        const val PEAK_ENTER = 0.3f
        const val PEAK_EXIT = 0.1f
        /**
         * This is a first-order high-pass filter, y = 0.95·(y_prev + x − x_prev), which removes
         * the constant part of the magnitude such as gravity.
         */
        const val HIGH_PASS_ALPHA = 0.95f
        /**
         * At most 8 grid points (160 ms) come from one sample; after a longer gap the grid catches
         * up over later samples.
         */
        const val MAX_INTERP_PER_FRAME = 8
    }

    private var prevMagnitude = 0f
    private var filteredMag = 0f
    private val magnitudeBuffer = FloatArray(SMOOTH_WINDOW)
    private var bufferIdx = 0
    private var frameCount = 0
    /**
     * Starting at −15 lets a first step count if it ends by frame 85, since 85 + 15 = 100.
     */
    private var lastPeakFrame = -MIN_PEAK_INTERVAL
    private var isInStep = false
    private var currentStepPeak = 0f

    private var hasPrev = false
    private var prevNanos = 0L
    private var prevAx = 0f
    private var prevAy = 0f
    private var prevAz = 0f
    private var nextGridNanos = 0L
    private var fallbackSkip = false

    var totalSteps: Int = 0
        private set

    fun reset() {
        totalSteps = 0
        prevMagnitude = 0f
        filteredMag = 0f
        magnitudeBuffer.fill(0f)
        bufferIdx = 0
        frameCount = 0
        lastPeakFrame = -MIN_PEAK_INTERVAL
        isInStep = false
        currentStepPeak = 0f
        hasPrev = false
        prevNanos = 0L
        prevAx = 0f; prevAy = 0f; prevAz = 0f
        nextGridNanos = 0L
        fallbackSkip = false
    }

    fun onSample(ax: Float, ay: Float, az: Float, sensorNanos: Long) {
        // 无有效时间戳时，每两帧只处理一帧
        if (sensorNanos <= 0L) {
            // The first timestamp-less sample sets the flag and is skipped; the second clears it
            // and is processed.
            fallbackSkip = !fallbackSkip
            if (!fallbackSkip) processSample(ax, ay, az)
            return
        }

        // The first timestamped sample anchors the grid and is processed as it is.
        if (!hasPrev) {
            hasPrev = true
            prevNanos = sensorNanos
            prevAx = ax; prevAy = ay; prevAz = az
            nextGridNanos = sensorNanos
            processSample(ax, ay, az)
            return
        }

        val deltaNanos = sensorNanos - prevNanos
        // A duplicate or backward timestamp replaces the stored values but emits no grid point and
        // keeps the old time.
        if (deltaNanos <= 0L) {
            prevAx = ax; prevAy = ay; prevAz = az
            return
        }

        var interpQuota = MAX_INTERP_PER_FRAME
        while (nextGridNanos + GRID_NANOS <= sensorNanos && interpQuota > 0) {
            // For example, with the previous sample at 0, this one at 30 ms and the grid at 0, the
            // point at 20 ms uses alpha = 20/30 ≈ 0.67, and the next point at 40 ms waits.
            val alpha = ((nextGridNanos + GRID_NANOS - prevNanos).toDouble() / deltaNanos)
                .coerceIn(0.0, 1.0)
            val ix = (prevAx + (ax - prevAx) * alpha).toFloat()
            val iy = (prevAy + (ay - prevAy) * alpha).toFloat()
            val iz = (prevAz + (az - prevAz) * alpha).toFloat()
            processSample(ix, iy, iz)
            nextGridNanos += GRID_NANOS
            interpQuota--
        }

        prevNanos = sensorNanos
        prevAx = ax; prevAy = ay; prevAz = az
    }

    private fun processSample(ax: Float, ay: Float, az: Float) {
        frameCount++

        val magnitude = sqrt(ax * ax + ay * ay + az * az)
        filteredMag = HIGH_PASS_ALPHA * (filteredMag + magnitude - prevMagnitude)
        prevMagnitude = magnitude

        // The buffer is circular, and until five frames are filled its zeros pull the average
        // down.
        magnitudeBuffer[bufferIdx % SMOOTH_WINDOW] = filteredMag
        bufferIdx++
        val smoothed = magnitudeBuffer.average().toFloat()

        detectStep(smoothed)
    }

    private fun detectStep(signal: Float) {
        // This is measured before any update, from the last recorded step exit to this frame.
        val framesSinceLastPeak = frameCount - lastPeakFrame
        if (signal > PEAK_ENTER && !isInStep) {
            isInStep = true
            currentStepPeak = signal
        }
        if (isInStep && abs(signal) > currentStepPeak) {
            currentStepPeak = abs(signal)
        }
        if (isInStep && signal < PEAK_EXIT) {
            isInStep = false
            if (framesSinceLastPeak in MIN_PEAK_INTERVAL..MAX_PEAK_INTERVAL) {
                totalSteps++
                lastPeakFrame = frameCount
            } else if (framesSinceLastPeak > MAX_PEAK_INTERVAL) {
                lastPeakFrame = frameCount
            }
            currentStepPeak = 0f
        }
    }
}
