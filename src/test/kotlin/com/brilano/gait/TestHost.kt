package com.brilano.gait

import android.content.Context
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.core.app.ActivityScenario
import android.hardware.Sensor
import android.hardware.SensorManager
import com.brilano.gait.data.DraftMeta
import com.brilano.gait.data.GaitDatabase
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SensorFrame
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.viewmodel.GaitViewModel
import com.brilano.gait.viewmodel.MonitorPhase
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSensor
import java.util.concurrent.TimeUnit.MILLISECONDS

/**
 * The host's part in tests: the phone's accelerometer and gyroscope, fed a synthetic motion in real
 * time (the app stamps each frame with the wall clock), and the main looper run alongside.
 */
class SensorHost(context: Context) {
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE)
    private var motionTime = 0.0
    private var nanos = 1_000_000_000L

    init {
        shadowOf(sensorManager).addSensor(accel)
        shadowOf(sensorManager).addSensor(gyro)
    }

    fun isListening(): Boolean = shadowOf(sensorManager).getListeners().isNotEmpty()

    /** Sends [seconds] of [motion] at 50 Hz, paced by the wall clock. */
    fun feed(seconds: Double, motion: (Double) -> FloatArray = { SyntheticGait.walk(it) }) {
        val start = System.nanoTime()
        for (i in 0 until (seconds * SyntheticGait.HZ).toInt()) {
            val v = motion(motionTime)
            send(accel, v[0], v[1], v[2])
            send(gyro, v[3], v[4], v[5])
            motionTime += 1.0 / SyntheticGait.HZ
            nanos += 20_000_000L
            ShadowLooper.idleMainLooper(20, MILLISECONDS)
            val ahead = start + (i + 1) * 20_000_000L - System.nanoTime()
            if (ahead > 0) Thread.sleep(ahead / 1_000_000, (ahead % 1_000_000).toInt())
        }
    }

    private fun send(sensor: Sensor, x: Float, y: Float, z: Float) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(sensor).setValues(floatArrayOf(x, y, z))
                .setTimestamp(nanos).build()
        )
    }
}

/** Runs the main looper (and lets background work finish) until [done] holds. */
fun waitUntil(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        ShadowLooper.idleMainLooper(50, MILLISECONDS)
        Thread.sleep(10)
    }
}

/** Lets [ms] pass on both the wall clock and the main looper. */
fun letTimePass(ms: Long) {
    val end = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper(50, MILLISECONDS)
        Thread.sleep(50)
    }
}

/** Frames of a synthetic walk as the app records them, 50 Hz from [startMs]. */
fun walkFrames(seconds: Double, startMs: Long, hz: Int = SyntheticGait.HZ): List<SensorFrame> =
    (0 until (seconds * hz).toInt()).map { i ->
        val v = SyntheticGait.walk(i.toDouble() / hz)
        SensorFrame(startMs + i * 1000L / hz, v[0], v[1], v[2], v[3], v[4], v[5], 1_000_000_000L + i * 1_000_000_000L / hz)
    }

/** Leaves a recording draft behind, as an interrupted recording of [seconds] of walking does. */
fun storeDraft(context: Context, seconds: Double, recordingStartMs: Long = System.currentTimeMillis() - 120_000): List<SensorFrame> {
    val frames = walkFrames(seconds, recordingStartMs)
    val store = SessionDraftStore(context)
    store.begin(recordingStartMs - 2_000, recordingStartMs)
    store.appendFrames(frames, 0)
    store.writeMeta(DraftMeta(recordingStartMs - 2_000, recordingStartMs, "RECORDING", frames.size, seconds, 0L, recordingStartMs))
    return frames
}

/**
 * Each Robolectric test gets a fresh Application and files, but process-wide singletons outlive it:
 * Room's database, lifecycle's AndroidViewModelFactory (which keeps the first Application),
 * FileProvider's roots (the previous test's directories) and the install permission a test granted.
 */
fun forgetProcessSingletons() {
    val app = ApplicationProvider.getApplicationContext<Context>()
    shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
    FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
    val field = GaitDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as GaitDatabase?)?.close()
    field.set(null, null)
    val factory = ViewModelProvider.AndroidViewModelFactory::class.java
    factory.declaredFields.filter { it.type == factory && java.lang.reflect.Modifier.isStatic(it.modifiers) }
        .forEach { it.isAccessible = true; it.set(null, null) }
}

/** A session the app analysed and saved itself, from the draft of an interrupted walk. */
fun savedSession(context: Context, seconds: Double = 30.0, startMs: Long = System.currentTimeMillis() - 120_000): Pair<GaitViewModel, GaitSession> {
    storeDraft(context, seconds, startMs)
    val vm = GaitViewModel(context.applicationContext as GaitMonitorApp)
    waitUntil { vm.pendingDraft.value != null }
    vm.finishFromDraft()
    waitUntil { vm.lastSession.value != null && vm.phase.value == MonitorPhase.IDLE }
    return vm to row(vm, vm.lastSession.value!!.id)!!
}

fun row(vm: GaitViewModel, id: Long): GaitSession? = runBlocking { vm.repository.getSession(id) }

/** The screen's view model, as the activity holds it. */
fun ActivityScenario<MainActivity>.viewModel(): GaitViewModel {
    var vm: GaitViewModel? = null
    onActivity { vm = ViewModelProvider(it)[GaitViewModel::class.java] }
    return vm!!
}

/** Waits (running the main looper) until a node with [text] is on screen, dialogs included. */
fun ComposeTestRule.awaitText(text: String, substring: Boolean = false) =
    com.brilano.gait.waitUntil { onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty() }
