/*
 * Registers the device's default accelerometer and gyroscope with a 10 ms sampling period and
 * receives their events on this listener. Each gyroscope event only refreshes a cached reading.
 * Each accelerometer event sends one combined frame to the registered callback: three acceleration
 * values, the cached gyroscope values and the event timestamp. Both readings are also published to
 * StateFlows, limited to one push every 50 ms, for display. Set the callback before start so that
 * early frames are not dropped, and use stop to unregister both sensors together.
 */
package com.brilano.gait.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Sensor listener using the default accelerometer and gyroscope.
 */
class GaitSensorManager(private val context: Context) : SensorEventListener {
    companion object {
        private const val TAG = "GaitSensorManager"
        /**
         * The period is in microseconds: 10_000 µs asks for about 100 Hz, and the system treats it
         * as a hint.
         */
        private const val SAMPLING_PERIOD_US = 10_000
        /**
         * With 100 Hz input, about every fifth event of each sensor reaches its StateFlow.
         */
        private const val UI_PUSH_INTERVAL_MS = 50L
    }

    private val sensorManager: SensorManager =
        context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * This is null when the device lacks the sensor, and start, refresh and readiness all check
     * it.
     */
    private var accelerometer: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
    private var gyroscope: Sensor? =
        sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

    /**
     * The arguments are ax, ay, az, then gyroscope x, y, z, then the accelerometer timestamp in
     * nanoseconds. It is called on every accelerometer event without throttling.
     */
    private var onSensorFrameCallback: ((Float, Float, Float, Float, Float, Float, Long) -> Unit)? = null

    /**
     * The two sensors keep separate timestamps so that one sensor's pushes never delay the
     * other's.
     */
    private var lastUiPushMs = 0L
    private var lastGyroPushMs = 0L

    /**
     * A fresh array is assigned on each push, and arrays compare by reference, so the StateFlow
     * emits every push.
     */
    private val _latestAccel = MutableStateFlow(FloatArray(3))
    val latestAccel: StateFlow<FloatArray> = _latestAccel.asStateFlow()

    private val _latestGyro = MutableStateFlow(FloatArray(3))
    val latestGyro: StateFlow<FloatArray> = _latestGyro.asStateFlow()

    /**
     * Readiness depends only on the accelerometer, so a missing gyroscope never clears it.
     */
    private val _isSensorReady = MutableStateFlow(accelerometer != null)
    val isSensorReady: StateFlow<Boolean> = _isSensorReady.asStateFlow()

    /**
     * This starts as zeros, so accelerometer frames that arrive before the first gyroscope event
     * carry zero rotation.
     */
    private val gyroRaw = FloatArray(3)

    fun start() {
        var accelOk = false
        // The run branch runs only when the sensor is null, because the let block ends in Log.i,
        // which returns a non-null Int.
        accelerometer?.let { sensor ->
            sensorManager.registerListener(this, sensor, SAMPLING_PERIOD_US)
            accelOk = true
            Log.i(TAG, "加速度计已注册: ${sensor.name}")
        } ?: run {
            Log.e(TAG, "加速度计不可用")
        }

        var gyroOk = false
        gyroscope?.let { sensor ->
            sensorManager.registerListener(this, sensor, SAMPLING_PERIOD_US)
            gyroOk = true
            Log.i(TAG, "陀螺仪已注册: ${sensor.name}")
        } ?: run {
            Log.e(TAG, "陀螺仪不可用")
        }

        _isSensorReady.value = accelerometer != null
        if (!accelOk) Log.w(TAG, "加速度计注册失败，步态分析可能不准确")
        if (!gyroOk) Log.w(TAG, "陀螺仪不可用/注册失败，转身与冻结检测将受影响")
    }

    /**
     * 重新注册传感器监听器，尝试从数据中断中恢复数据流。
     */
    fun refresh() {
        // Without an accelerometer nothing is re-registered and readiness stays as it was.
        val sensor = accelerometer ?: return
        Log.i(TAG, "重新注册传感器（尝试从数据中断中恢复）")
        try {
            // 先 unregister 再 register，确保干净地重新订阅
            sensorManager.unregisterListener(this)
            sensorManager.registerListener(this, sensor, SAMPLING_PERIOD_US)
            gyroscope?.let { sensorManager.registerListener(this, it, SAMPLING_PERIOD_US) }
            _isSensorReady.value = true
        } catch (e: Exception) {
            Log.e(TAG, "重新注册传感器失败", e)
        }
    }

    fun stop() {
        // This single call removes the listener from both sensors.
        sensorManager.unregisterListener(this)
        Log.i(TAG, "传感器已注销")
    }

    override fun onSensorChanged(event: SensorEvent?) {
        event ?: return
        when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> {
                val ax = event.values[0]
                val ay = event.values[1]
                val az = event.values[2]
                // The gyroscope values are whatever arrived last and may be several milliseconds
                // older than this timestamp.
                onSensorFrameCallback?.invoke(ax, ay, az, gyroRaw[0], gyroRaw[1], gyroRaw[2], event.timestamp)
                val nowMs = SystemClock.elapsedRealtime()
                // For example, if the last push was at 1000 ms, an event at 1040 ms is skipped and
                // one at 1050 ms is pushed.
                if (nowMs - lastUiPushMs >= UI_PUSH_INTERVAL_MS) {
                    lastUiPushMs = nowMs
                    _latestAccel.value = floatArrayOf(ax, ay, az)
                }
            }
            Sensor.TYPE_GYROSCOPE -> {
                // Gyroscope events never call the frame callback; they reach it only through the
                // next accelerometer frame.
                gyroRaw[0] = event.values[0]; gyroRaw[1] = event.values[1]; gyroRaw[2] = event.values[2]
                val nowMs = SystemClock.elapsedRealtime()
                // Limited to one UI update every 50 ms, like the accelerometer.
                if (nowMs - lastGyroPushMs >= UI_PUSH_INTERVAL_MS) {
                    lastGyroPushMs = nowMs
                    _latestGyro.value = floatArrayOf(gyroRaw[0], gyroRaw[1], gyroRaw[2])
                }
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /**
     * This reports whether the accelerometer exists, not whether it was registered.
     */
    fun checkSensorAvailability(): Boolean = accelerometer != null

    /**
     * The new callback replaces any earlier one.
     */
    fun setOnSensorFrameCallback(callback: (Float, Float, Float, Float, Float, Float, Long) -> Unit) {
        onSensorFrameCallback = callback
    }
}
