/*
 * Robolectric tests of the sensor layer. They cover step and freeze analysis on synthetic 50 Hz
 * motion, the sensor manager's pairing of shadow sensor events into frames, and the keep-alive
 * service lifecycle. The feed helper pushes samples straight into GaitAnalyzer.processFrame with
 * no sensor or clock involved, so those tests run at full speed. The sensor test registers shadow
 * accelerometer and gyroscope sensors before GaitSensorManager starts, then sends events by hand.
 */
package com.brilano.gait.sensor

import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.test.core.app.ApplicationProvider
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.SyntheticGait
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class SensorLayerTest {
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()

    /**
     * Sends seconds × 50 samples. The from argument shifts the motion's time so a second phase
     * continues where the first ended: for example, 6.0 from 10.0 covers t = 10.0 to 15.98.
     */
    private fun GaitAnalyzer.feed(seconds: Double, from: Double = 0.0, sample: (Double) -> FloatArray) {
        val n = (seconds * SyntheticGait.HZ).toInt()
        for (i in 0 until n) {
            val v = sample(from + i.toDouble() / SyntheticGait.HZ)
            processFrame(v[0], v[1], v[2], v[3], v[4], v[5])
        }
    }

    @Test
    fun walkGivesStepsAndCadenceAndTheLiveCounterAgrees() {
        val analyzer = GaitAnalyzer(userHeightCm = 170f)
        analyzer.feed(20.0) { SyntheticGait.walk(it) }
        val summary = analyzer.getSummary()
        // Twenty seconds at two steps a second is 40 steps; the accepted range 36..41 allows the
        // count to fall a few short.
        assertTrue("steps ${summary.totalSteps}", summary.totalSteps in 36..41)
        assertEquals(120.0, summary.averageCadence, 6.0)
        // 0.7055 m is 0.415 of the 1.70 m height passed to the analyzer.
        assertEquals(0.7055, summary.averageStepLength, 0.001)
        assertTrue(summary.isWalking)
        assertEquals(0, summary.fogEpisodeCount)

        // The live counter sees only the accelerometer values, with nanosecond stamps 20 ms apart.
        // Its count must land within two steps of the analyzer's.
        val live = LiveStepCounter()
        for (i in 0 until 20 * SyntheticGait.HZ) {
            val v = SyntheticGait.walk(i.toDouble() / SyntheticGait.HZ)
            live.onSample(v[0], v[1], v[2], 1_000_000_000L + i * 20_000_000L)
        }
        assertEquals(summary.totalSteps.toDouble(), live.totalSteps.toDouble(), 2.0)
    }

    @Test
    fun tremblingAfterWalkingIsAFreezeUnlessTurning() {
        val analyzer = GaitAnalyzer()
        val events = mutableListOf<Int>()
        val alerts = mutableListOf<Float>()
        analyzer.freezeV4.onFreezeEvent = { events += it }
        analyzer.freezeV4.onAlert = { alerts += it }
        analyzer.feed(10.0) { SyntheticGait.walk(it) }
        assertFalse(analyzer.isFreezing)
        // Six seconds of 4.5 Hz trembling right after walking must produce one freeze episode, one
        // event and one alert.
        analyzer.feed(6.0, from = 10.0) { SyntheticGait.tremble(it) }
        assertTrue(analyzer.freezeV4.isFrozen)
        assertTrue(analyzer.isFreezing)
        assertEquals(1, analyzer.fogEpisodeCount)
        assertEquals(listOf(1), events)
        assertEquals(1, alerts.size) // one alert for an episode of 4 s or more
        analyzer.feed(5.0, from = 16.0) { SyntheticGait.walk(it) }
        assertFalse(analyzer.isFreezing)

        // the same trembling while turning is held back by the turn inhibit
        val turning = GaitAnalyzer()
        turning.feed(10.0) { SyntheticGait.walk(it) }
        // The trembling now carries a gyroscope z rate of 1.2 rad/s. This must set turnInhibit and
        // keep the episode count at zero.
        turning.feed(6.0, from = 10.0) { SyntheticGait.tremble(it, turnRate = 1.2f) }
        assertTrue(turning.freezeV4.turnInhibit)
        assertFalse(turning.isFreezing)
        assertEquals(0, turning.fogEpisodeCount)
    }

    @Test
    fun sensorEventsOfTheHostReachTheFrameCallback() {
        val sm = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
        shadowOf(sm).addSensor(accel)
        shadowOf(sm).addSensor(gyro)
        val manager = GaitSensorManager(app)
        val frames = mutableListOf<List<Number>>()
        manager.setOnSensorFrameCallback { ax, ay, az, gx, gy, gz, ns -> frames += listOf(ax, ay, az, gx, gy, gz, ns) }
        manager.start()
        assertTrue(manager.isSensorReady.value)
        // The gyroscope event comes first and yields no frame. The accelerometer event then emits
        // one frame carrying its own values, the stored gyroscope values and its timestamp 7.
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(0.1f, 0.2f, 0.3f)).setTimestamp(5L).build())
        shadowOf(sm).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(accel).setValues(floatArrayOf(1f, 2f, 9.8f)).setTimestamp(7L).build())
        assertEquals(listOf(listOf<Number>(1f, 2f, 9.8f, 0.1f, 0.2f, 0.3f, 7L)), frames)
        assertEquals(listOf(1f, 2f, 9.8f), manager.latestAccel.value.toList())
        manager.stop()
        // stop must unregister the manager from the sensor service.
        assertFalse(shadowOf(sm).hasListener(manager))
    }

    @Test
    fun keepAliveServiceRunsInTheForegroundUntilStopped() {
        GaitKeepAliveService.start(app)
        // start only queues an intent here; the test builds and starts the service from that
        // intent by hand.
        val started = shadowOf(app).nextStartedService
        assertEquals(GaitKeepAliveService::class.java.name, started.component!!.className)
        val controller = Robolectric.buildService(GaitKeepAliveService::class.java, started).create().startCommand(0, 1)
        assertTrue(GaitKeepAliveService.isRunning)
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)

        var removed = false
        // The static onTaskRemoved hook is replaced so the test can see that the service calls it.
        GaitKeepAliveService.onTaskRemoved = { removed = true }
        controller.get().onTaskRemoved(Intent())
        assertTrue(removed)

        GaitKeepAliveService.stop(app)
        assertEquals(GaitKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        controller.destroy()
        // isRunning reads false once the service is destroyed, after stop has been requested.
        assertFalse(GaitKeepAliveService.isRunning)
    }
}
