/*
 * Robolectric tests of the data layer, run against the real database singleton, the draft store
 * and the series codec. The repository is built lazily from GaitDatabase.getInstance. tearDown
 * drops the process-wide singletons afterwards, so each test starts with a fresh database. The
 * session test walks one record through save, update, trash, restore and purge; the other tests
 * check subjects, draft persistence and codec rounding.
 */
package com.brilano.gait.data

import androidx.test.core.app.ApplicationProvider
import android.app.Application
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import com.brilano.gait.forgetProcessSingletons
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * A getter, so each access returns the Application of the current test.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val repo by lazy {
        val db = GaitDatabase.getInstance(app)
        GaitRepository(db.gaitSessionDao(), db.subjectDao())
    }

    @After
    fun tearDown() = forgetProcessSingletons()

    /**
     * Every session lasts 61_500 ms, which the stored record reports as 61 whole seconds.
     */
    private fun session(start: Long, steps: Int) = repo.buildSession(
        startTimeMs = start, endTimeMs = start + 61_500, totalSteps = steps,
        averageCadence = 104.5, averageStepLength = 0.62, averageSpeed = 1.08,
        stepVariability = 0.04, turnCount = 2, gaitScore = 81.0, userHeightCm = 170f,
    )

    @Test
    fun sessionLivesGoesToTrashComesBackAndIsPurged() = runBlocking {
        val older = repo.saveSession(session(1_000_000, 90))
        val newer = repo.saveSession(session(2_000_000, 120))
        // Ids come back positive and in insertion order.
        assertTrue(older > 0 && newer > older)
        val stored = repo.getSession(newer)!!
        assertEquals(61L, stored.durationSeconds)
        assertEquals(120, stored.totalSteps)
        assertEquals(170f, stored.userHeightCm)
        // The newer session is listed first.
        assertEquals(listOf(newer, older), repo.getAllSessions().first().map { it.id })

        repo.updateSession(stored.copy(userName = "张三", infoChangedSinceUpload = true))
        assertEquals("张三", repo.getSession(newer)!!.userName)
        assertTrue(repo.getSession(newer)!!.infoChangedSinceUpload)

        // Trashing hides the session from getAllSessions, but getSession still finds it, with
        // isTrashed set.
        repo.trashSession(older, 5_000)
        assertEquals(listOf(newer), repo.getAllSessions().first().map { it.id })
        assertEquals(listOf(older), repo.getTrashedSessions().first().map { it.id })
        assertEquals(1, repo.getTrashedCount().first())
        assertTrue(repo.getSession(older)!!.isTrashed)

        repo.restoreSession(older)
        assertEquals(0, repo.getTrashedCount().first())
        assertEquals(2, repo.getAllSessions().first().size)

        repo.trashSession(older, 6_000)
        // Purging removes the row entirely, so getSession returns null rather than a trashed
        // record.
        repo.purgeAllTrashed()
        assertNull(repo.getSession(older))
        assertTrue(repo.getTrashedSessionsOnce().isEmpty())
        assertEquals(listOf(newer), repo.getAllSessions().first().map { it.id })
    }

    @Test
    fun subjectInsertedUpdatedDeleted() = runBlocking {
        val id = repo.saveSubject(SubjectRecord(userName = "李四", gender = "女", age = 70, heightCm = 158))
        // The summary joins gender, age and height with separators, as in the expected string.
        assertEquals("女 · 70岁 · 158cm", repo.getSubject(id)!!.summary)
        repo.updateSubject(repo.getSubject(id)!!.copy(healthStatus = "帕金森", updatedAtMs = 9))
        assertEquals("帕金森", repo.getAllSubjects().first().single().healthStatus)
        repo.deleteSubject(id)
        assertTrue(repo.getAllSubjects().first().isEmpty())
    }

    @Test
    fun draftStoreKeepsFramesAndMetaUntilCleared() {
        val store = SessionDraftStore(app)
        val frames = (0 until 5).map { SensorFrame(it * 20L, 0.1f * it, 9.8f, 0f, 0f, 0.5f, 0f, 1000L + it, 0.25f, 0.125f) }
        store.begin(sessionStartMs = 100, recordingStartMs = 200)
        // begin alone does not count as a draft; hasDraft only turns true after writeMeta.
        assertFalse(store.hasDraft())
        assertEquals(3, store.appendFrames(frames.take(3), 0))
        // The second argument is the number of frames already stored. Passing all five frames with
        // 3 appends only the last two, so the total becomes 5 and loadFrames returns the original
        // five.
        assertEquals(5, store.appendFrames(frames, 3))
        store.writeMeta(DraftMeta(100, 200, "RECORDING", 5, 1.5, 300, 400))
        assertTrue(store.hasDraft())
        assertEquals(DraftMeta(100, 200, "RECORDING", 5, 1.5, 300, 400), store.loadMeta())
        assertEquals(frames, store.loadFrames())
        store.clear()
        assertFalse(store.hasDraft())
        assertNull(store.loadMeta())
        assertTrue(store.loadFrames().isEmpty())
    }

    @Test
    fun seriesAndEventsCodecRoundTrip() {
        val points = listOf(
            SeriesPoint(t = 2, cadence = 100.126, speed = 1.23456, isWalking = true, gaitScore = 80.04, eLow = 0.123456, eHigh = 0.5, steps = 4),
            SeriesPoint(t = 4, cadence = 0.0, speed = 0.0, isWalking = false, gaitScore = 0.0, eLow = 0.0, eHigh = 0.0, steps = 4),
        )
        val back = SessionSeriesCodec.decodeSeries(SessionSeriesCodec.encodeSeries(points))
        // Encoding rounds each field differently: cadence to two decimals (100.126 to 100.13),
        // speed to three (1.23456 to 1.235), score to one (80.04 to 80.0) and eLow to four
        // (0.123456 to 0.1235).
        assertEquals(listOf(points[0].copy(cadence = 100.13, speed = 1.235, gaitScore = 80.0, eLow = 0.1235), points[1]), back)
        // Unparseable input decodes to an empty list instead of throwing.
        assertTrue(SessionSeriesCodec.decodeSeries("not json").isEmpty())

        val events = SessionSeriesCodec.decodeEvents(
            SessionSeriesCodec.encodeEvents(listOf(3.456), listOf(5.0 to 8.5), listOf(3.0 to 4.0, 6.0 to 6.0)))
        // 3.456 comes back as 3.46, and the zero-length pair 6.0 to 6.0 is dropped.
        assertEquals(SessionEvents(listOf(3.46), listOf(5.0 to 8.5), listOf(3.0 to 4.0)), events)
    }
}
