/*
 * Exercises GaitViewModel end to end under Robolectric. It covers live monitoring fed by
 * SensorHost, crash-recovery drafts, reanalysis and editing of saved sessions, the trash, saved
 * subjects, content-URI import and export, sharing stamps and the metronome setting.
 * host.feed(seconds) pushes synthetic frames that drive the view model's phase changes directly.
 * Database and file work is awaited with waitUntil, or read through runBlocking on the view
 * model's flows. A saved session is a database row plus a raw CSV and a .diag.txt in
 * filesDir/sessions, and most tests check both. tearDown clears process singletons between tests.
 */
package com.brilano.gait.viewmodel

import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.SensorHost
import com.brilano.gait.SyntheticGait
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.UserPreferences
import com.brilano.gait.forgetProcessSingletons
import com.brilano.gait.letTimePass
import com.brilano.gait.row
import com.brilano.gait.savedSession
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.storeDraft
import com.brilano.gait.waitUntil
import com.brilano.gait.walkFrames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class GaitViewModelTest {
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()
    /**
     * The raw CSVs and diagnostic files of every session are written here. The getter resolves app
     * again on each use.
     */
    private val sessionsDir get() = File(app.filesDir, "sessions")

    @After
    fun tearDown() = forgetProcessSingletons()

    @Test
    fun recordingWithAPauseIsAnalysedAndSavedWithItsRawCsv() {
        app.prefs.metronomeEnabled = false
        val host = SensorHost(app)
        val vm = GaitViewModel(app)
        // Starting puts the view model in WAITING, starts the keep-alive service and takes its
        // wake lock.
        vm.startMonitoring()
        assertEquals(MonitorPhase.WAITING, vm.phase.value)
        assertEquals(GaitKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(GaitKeepAliveService.isWakeLockHeld)

        // Three seconds of walking is enough to leave WAITING, and the steps counted while waiting
        // are kept, at least 3 of them.
        host.feed(3.0)
        assertEquals(MonitorPhase.RECORDING, vm.phase.value)
        assertTrue(vm.waitStepCount.value >= 3)
        host.feed(6.0)
        assertTrue(vm.liveStats.value.steps >= 8)

        // Pausing unregisters the sensor listener. The 2 s that pass before resume must not count
        // toward elapsed time.
        vm.pauseMonitoring()
        assertFalse(host.isListening())
        letTimePass(2_000)
        vm.resumeMonitoring()
        assertTrue(host.isListening())
        host.feed(10.0)
        val stats = vm.liveStats.value
        // At 50 frames per second, 17.5 s gives about 875 frames, and the frame count may differ
        // from that by up to 60.
        assertEquals(17.5, stats.elapsedSec, 1.0) // the 2 s pause is left out
        assertEquals(stats.elapsedSec * 50, stats.frames.toDouble(), 60.0)
        host.feed(2.5) { floatArrayOf(0.2f, 0.1f, SyntheticGait.GRAVITY, 0f, 0f, 0f) } // standing still

        // Stop switches to ANALYZING synchronously, then to IDLE once the session is saved. By
        // then the wake lock is released and the service stopped.
        vm.stopMonitoring()
        assertEquals(MonitorPhase.ANALYZING, vm.phase.value)
        waitUntil { vm.phase.value == MonitorPhase.IDLE }
        assertFalse(vm.isMonitoring.value)
        assertFalse(GaitKeepAliveService.isWakeLockHeld)
        assertEquals(GaitKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

        val session = row(vm, vm.lastSession.value!!.id)!!
        // The wide ranges absorb the detector's variation on synthetic gait.
        assertTrue("steps ${session.totalSteps}", session.totalSteps in 11..17)
        // The 3 + 6 + 10 + 2.5 s fed give the 21.5 s total, and 21.5 − 10 gives the 11.5 s valid
        // duration.
        assertEquals(21.5, session.durationSeconds.toDouble(), 1.5)
        assertEquals(11.5, session.validDurationSeconds.toDouble(), 1.5) // the last 10 s are trimmed
        assertEquals(115.0, session.averageCadence, 20.0)
        // the walk's step length (170 cm in the analyser) and variability, though it ended standing
        assertEquals(0.415 * 1.7, session.averageStepLength, 1e-6)
        assertTrue("variability ${session.stepVariability}", session.stepVariability > 0)
        // The raw CSV name embeds the session id followed by an 8-digit date and a 6-digit time.
        assertTrue(Regex("gait_${session.id}_\\d{8}_\\d{6}\\.csv").matches(session.rawCsvName))
        val lines = File(sessionsDir, session.rawCsvName).readLines()
        // The first line is a comment header of key=value subject fields, with "-" for unset ones.
        // More "# " lines follow before the column header, and over 300 data rows come after it.
        assertTrue(lines[0], lines[0].startsWith("# 姓名=-,性别=-,年龄=-,身高=-,"))
        assertTrue(lines[0].contains(",诊断=") && lines[0].contains(",记录时间="))
        val header = lines.indexOf("timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh")
        assertTrue(header > 1 && lines.subList(1, header).all { it.startsWith("# ") })
        assertTrue(lines.size - header - 1 > 300)
        val diag = File(sessionsDir, session.rawCsvName.removeSuffix(".csv") + ".diag.txt")
        assertTrue(diag.readText().startsWith("==== 采集诊断时间线 ===="))
        // A completed save removes the recovery draft and leaves no save message.
        assertFalse(SessionDraftStore(app).hasDraft())
        assertNull(vm.saveMessage.value)
    }

    @Test
    fun stoppingWhileWaitingSavesNothing() {
        app.prefs.metronomeEnabled = false
        val host = SensorHost(app)
        val vm = GaitViewModel(app)
        vm.startMonitoring()
        host.feed(0.6)
        // Stopping after 0.6 s, still in WAITING, returns straight to IDLE with a message and
        // writes no session.
        vm.stopMonitoring()
        assertEquals(MonitorPhase.IDLE, vm.phase.value)
        assertEquals("尚未监测到行走，本次未记录有效数据", vm.saveMessage.value)
        // Time is allowed to pass so that any deferred save would already have happened before the
        // list is checked.
        letTimePass(300)
        assertTrue(runBlocking { vm.allSessions.first() }.isEmpty())
        assertNull(vm.lastSession.value)
    }

    @Test
    fun draftIsKeptWhileRecordingAndResumedFinishedOrDiscarded() {
        app.prefs.metronomeEnabled = false
        val host = SensorHost(app)
        val vm = GaitViewModel(app)
        vm.startMonitoring()
        host.feed(7.0)
        val store = SessionDraftStore(app)
        assertTrue(store.hasDraft()) // written every 2 s
        assertEquals("RECORDING", store.loadMeta()!!.phase)

        GaitKeepAliveService.onTaskRemoved!!() // the user swipes the task away
        assertFalse(vm.isMonitoring.value)
        // Removing the task flushes the draft, so the stored frame count equals every frame
        // received so far.
        val saved = store.loadFrames().size
        assertEquals(vm.sensorFrameCount, saved)

        // next start: the draft is offered and the recording goes on with its frames
        val resumed = GaitViewModel(app)
        // A new view model finds the draft on its own, asynchronously, and exposes its frame
        // count.
        waitUntil { resumed.pendingDraft.value != null }
        assertEquals(saved, resumed.pendingDraft.value!!.frameCount)
        resumed.resumeFromDraft()
        waitUntil { resumed.phase.value == MonitorPhase.RECORDING }
        assertEquals(saved, resumed.sensorFrameCount)
        host.feed(1.0)
        // One more second at 50 Hz adds about 50 frames on top of the restored ones.
        assertEquals(saved + 50.0, resumed.sensorFrameCount.toDouble(), 3.0)
        // The task is removed again so that the next view model finds the extended draft.
        GaitKeepAliveService.onTaskRemoved!!()

        // finishing the draft analyses and saves it
        val finisher = GaitViewModel(app)
        waitUntil { finisher.pendingDraft.value != null }
        // finishFromDraft analyses the stored frames without resuming recording. It saves exactly
        // one session and clears the draft.
        finisher.finishFromDraft()
        waitUntil { finisher.lastSession.value != null && finisher.phase.value == MonitorPhase.IDLE }
        assertEquals(1, runBlocking { finisher.allSessions.first() }.size)
        assertFalse(store.hasDraft())

        // storeDraft writes a 5 s draft directly, without any recording.
        storeDraft(app, 5.0)
        val discarder = GaitViewModel(app)
        waitUntil { discarder.pendingDraft.value != null }
        // Discarding clears pendingDraft at once, while the stored meta is deleted asynchronously.
        discarder.discardDraft()
        assertNull(discarder.pendingDraft.value)
        waitUntil { store.loadMeta() == null }
        assertFalse(store.hasDraft())
    }

    @Test
    fun reanalysisRecomputesFromTheRawCsv() {
        val (vm, session) = savedSession(app)
        // The row is altered on purpose with a wrong step count and score and a changed height.
        // Reanalysis must therefore recompute from the file instead of copying the row.
        runBlocking { vm.repository.updateSession(session.copy(totalSteps = 1, gaitScore = 0.0, userHeightCm = 181f)) }
        var done: GaitSession? = null
        vm.reanalyzeSession(row(vm, session.id)!!) { done = it }
        waitUntil { done != null }
        // the raw CSV holds the recording up to its trimmed end, which gives back its figures
        assertEquals(session.validDurationSeconds, done!!.validDurationSeconds)
        assertEquals(session.totalSteps, done!!.totalSteps)
        assertEquals(session.gaitScore, done!!.gaitScore, 1e-9)
        // the session's own height, not the analyser's 170 cm, gives step length and speed
        assertEquals(0.415 * 1.81, done!!.averageStepLength, 1e-6)
        // Speed scales by the same ratio as step length: old speed × (0.415 × 1.81) / old step
        // length.
        assertEquals(session.averageSpeed * (0.415 * 1.81) / session.averageStepLength, done!!.averageSpeed, 1e-6)
        // The value passed to the callback is also what the database now holds.
        assertEquals(done, row(vm, session.id))

        // a raw CSV under 100 frames is not analysed
        val short = File(sessionsDir, session.rawCsvName).readLines().take(60)
        File(sessionsDir, session.rawCsvName).writeText(short.joinToString("\n"))
        var result: GaitSession? = session
        var called = false
        vm.reanalyzeSession(session) { result = it; called = true }
        waitUntil { called }
        assertNull(result)
    }

    @Test
    fun recordInfoIsSavedAndRetagsTheRawCsv() {
        val (vm, session) = savedSession(app)
        // The session is marked uploaded at version 1, so the edit below counts as a change since
        // upload.
        runBlocking { vm.database().gaitSessionDao().markUploaded(session.id, 1L, "k", 1) }
        // The fields are positional: name, gender, age 68, height 180, health status, condition
        // note, phone position.
        val profile = SubjectProfile("王五", "男", 68, 180, "其他", "震颤", "腰部")
        var updated: GaitSession? = null
        vm.saveRecordInfo(row(vm, session.id)!!, profile, "散步", "第一次") { updated = it }
        waitUntil { updated != null }

        val stored = row(vm, session.id)!!
        assertEquals(listOf("王五", "男", "其他", "震颤", "腰部", "散步", "第一次"),
            listOf(stored.userName, stored.gender, stored.healthStatus, stored.conditionNote, stored.phonePosition, stored.activityNote, stored.userNote))
        assertEquals(68, stored.age)
        // The raw CSV is renamed to suggestedCsvName and the old file is gone. The new name begins
        // with the subject fields joined by underscores.
        assertEquals(vm.suggestedCsvName(stored), stored.rawCsvName)
        assertTrue(stored.rawCsvName.startsWith("王五_其他_腰部_男_68岁_180cm_"))
        assertFalse(File(sessionsDir, session.rawCsvName).exists())
        val first = File(sessionsDir, stored.rawCsvName).readLines().first()
        // The header line is rewritten with the new subject fields, followed by the activity and
        // the note.
        assertTrue(first, first.startsWith("# 姓名=王五,性别=男,年龄=68,身高=180cm,健康=其他,手机位置=腰部,病情=震颤,"))
        assertTrue(first.contains(",期间活动=散步,备注=第一次,"))
        // the height change rescales step length and speed
        assertEquals(180f, stored.userHeightCm)
        assertEquals(0.415 * 1.8, stored.averageStepLength, 1e-6)
        assertEquals(session.averageSpeed * (0.415 * 1.8) / session.averageStepLength, stored.averageSpeed, 1e-6)
        // edited after an upload
        assertTrue(stored.infoChangedSinceUpload)
        assertTrue(stored.canUploadRevision)
        // lastSubject remembers the profile that was just used.
        assertEquals(SubjectProfile("王五", "男", 68, 180, "其他", "震颤", "腰部").heightCm, vm.lastSubject().heightCm)
    }

    @Test
    fun trashRestorePurgeAndEmptyTheTrash() {
        val (_, first) = savedSession(app, 20.0)
        val (vm, second) = savedSession(app, 20.0)
        // The directory is listed again on each call, so the waits below can see deletions.
        val files = { sessionsDir.list()!!.sorted() }
        assertEquals(4, files().size) // two raw CSVs and their .diag.txt

        // Trashing moves a session from allSessions to allTrashedSessions without touching its
        // files, and restoring moves it back.
        vm.trashSession(first.id)
        waitUntil { runBlocking { vm.trashedCount.first() } == 1 }
        assertEquals(listOf(second.id), runBlocking { vm.allSessions.first() }.map { it.id })
        assertEquals(listOf(first.id), runBlocking { vm.allTrashedSessions.first() }.map { it.id })
        vm.restoreSession(first.id)
        waitUntil { runBlocking { vm.trashedCount.first() } == 0 }

        vm.trashSession(first.id)
        waitUntil { runBlocking { vm.trashedCount.first() } == 1 }
        // Purging deletes the row and then the session's files, and each is awaited separately.
        vm.purgeSession(first.id)
        waitUntil { row(vm, first.id) == null }
        waitUntil { files().none { it.startsWith("gait_${first.id}_") } }

        vm.trashSession(second.id)
        waitUntil { runBlocking { vm.trashedCount.first() } == 1 }
        // emptyTrash removes every trashed session along with its files. Only the second session
        // is left, so the directory ends up empty.
        vm.emptyTrash()
        waitUntil { row(vm, second.id) == null }
        waitUntil { files().isEmpty() }
    }

    @Test
    fun subjectsAreSavedEditedDeletedAndTheLastRemembered() {
        val vm = GaitViewModel(app)
        // Surrounding spaces are trimmed from the name, and updatedAtMs is stamped on save.
        vm.saveSubject(SubjectProfile(userName = " 赵六 ", age = 70, heightCm = 160, healthStatus = "健康", conditionNote = "无关"))
        waitUntil { runBlocking { vm.allSubjects.first() }.size == 1 }
        val saved = runBlocking { vm.allSubjects.first() }.single()
        assertEquals("赵六", saved.userName)
        assertEquals("", saved.conditionNote) // kept only for 其他
        assertTrue(saved.updatedAtMs > 0)
        assertEquals("赵六", vm.lastSubject().userName)

        var done = false
        // Passing the saved id updates that subject instead of adding a new one, and the callback
        // fires once the write is done.
        vm.saveSubject(SubjectProfile(userName = "赵六", age = 71, heightCm = 160), saved.id) { done = true }
        waitUntil { done }
        assertEquals(71, runBlocking { vm.allSubjects.first() }.single().age)
        assertEquals(71, vm.lastSubject().age)

        vm.deleteSubject(saved.id)
        waitUntil { runBlocking { vm.allSubjects.first() }.isEmpty() }
    }

    @Test
    fun rawCsvAndSensorDataGoThroughContentUris() {
        val (vm, session) = savedSession(app, 20.0)
        val resolver = shadowOf(app.contentResolver)
        val out = ByteArrayOutputStream()
        val target = Uri.parse("content://documents/export.csv")
        resolver.registerOutputStream(target, out)
        var ok: Boolean? = null
        // Export copies the raw CSV text through the content resolver, and the callback reports
        // success.
        vm.exportRawCsvToUri(session, target) { ok = it }
        waitUntil { ok != null }
        assertTrue(ok!!)
        assertEquals(File(sessionsDir, session.rawCsvName).readText(), out.toString(Charsets.UTF_8.name()))

        ok = null
        // A copy with id 999 and an empty file name has no file behind it, so the callback reports
        // false.
        vm.exportRawCsvToUri(session.copy(id = 999, rawCsvName = ""), target) { ok = it }
        waitUntil { ok != null }
        assertFalse(ok!!)

        // The input is a comment line, the column header, the frames and a malformed trailing
        // line. The import returns 600, so only well-formed frame rows are counted.
        val csv = "# exported\ntimestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh\n" +
            walkFrames(12.0, 1_000).joinToString("\n") { it.toCsvLine() } + "\nnot,a,frame\n"
        val source = Uri.parse("content://documents/import.csv")
        resolver.registerInputStream(source, ByteArrayInputStream(csv.toByteArray()))
        assertEquals(600, vm.importAndAnalyze(source))
        // Any step count from 20 to 24 is accepted, and cadence must no longer show the "--"
        // placeholder.
        assertEquals("24", vm.totalSteps.value.let { if (it.toInt() in 20..24) "24" else it })
        assertNotEquals("--", vm.cadence.value)

        val exported = ByteArrayOutputStream()
        val back = Uri.parse("content://documents/frames.csv")
        resolver.registerOutputStream(back, exported)
        // Exporting writes the 600 frames plus one header line, which makes 601 lines.
        assertEquals(600, vm.exportSensorData(back))
        assertEquals(601, exported.toString(Charsets.UTF_8.name()).trim().lines().size)
        // A URI with no registered stream makes the import return -1.
        assertEquals(-1, vm.importAndAnalyze(Uri.parse("content://documents/missing.csv")))
    }

    @Test
    fun sharingIsStampedOnceAndTheMetronomeBpmIsClampedAndKept() {
        val (vm, session) = savedSession(app, 20.0)
        var stamped: GaitSession? = null
        // markShared stamps sharedAtMs only the first time, so a second call 20 ms later keeps the
        // same stamp.
        vm.markShared(session) { stamped = it }
        waitUntil { stamped != null }
        val firstStamp = row(vm, session.id)!!.sharedAtMs
        assertTrue(firstStamp > 0)
        stamped = null
        letTimePass(20)
        vm.markShared(session) { stamped = it }
        waitUntil { stamped != null }
        assertEquals(firstStamp, row(vm, session.id)!!.sharedAtMs)

        // BPM is clamped to the range 20..200 and persisted in UserPreferences, so a new view
        // model reads it back.
        vm.setMetronomeBpm(250)
        assertEquals(200, vm.metronomeBpm.value)
        vm.setMetronomeBpm(5)
        assertEquals(20, vm.metronomeBpm.value)
        vm.setMetronomeBpm(96)
        assertEquals(96, UserPreferences(app).metronomeBpm)
        assertEquals(96, GaitViewModel(app).metronomeBpm.value)
    }

    /**
     * The database singleton is used here only to mark a session as uploaded.
     */
    private fun GaitViewModel.database() = com.brilano.gait.data.GaitDatabase.getInstance(app)
}
