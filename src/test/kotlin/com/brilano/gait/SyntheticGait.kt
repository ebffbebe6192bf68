package com.brilano.gait

import kotlin.math.PI
import kotlin.math.sin

/** Test data: the phone's accelerometer (m/s², gravity on z) and gyroscope (rad/s) for a walk. */
object SyntheticGait {
    const val GRAVITY = 9.80665f
    const val HZ = 50

    /** Walking at two steps a second: a 2 Hz vertical bounce of ±2 m/s² on top of gravity. */
    fun walk(t: Double, turnRate: Float = 0f) =
        floatArrayOf(0.2f, 0.1f, GRAVITY + 2f * sin(2 * PI * 2.0 * t).toFloat(), 0f, 0f, turnRate)

    /** Standing frozen: the 4.5 Hz trembling of the freeze band, ±0.8 m/s². */
    fun tremble(t: Double, turnRate: Float = 0f) =
        floatArrayOf(0.2f, 0.1f, GRAVITY + 0.8f * sin(2 * PI * 4.5 * t).toFloat(), 0f, 0f, turnRate)
}
