/*
 * Robolectric UI tests of the records tab and the record detail screen. Each test seeds sessions
 * with savedSession at fixed local times before launching MainActivity. They check grouping by day
 * with the newest first, using node positions; the trash with restore, purge and empty; the
 * detail's figures and its guard on unsaved edits; and CSV save, share and reanalysis. They also
 * check upload with consent, endpoint setup, a new version after an edit, and a refused token.
 * Results are read back through the view model's flows and rows, the sessions directory in
 * filesDir, shadow toasts and started intents.
 */
package com.brilano.gait.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cloud.CloudBackend
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.MainActivity
import com.brilano.gait.awaitText
import com.brilano.gait.data.GaitSession
import com.brilano.gait.data.SessionSeriesCodec
import com.brilano.gait.forgetProcessSingletons
import com.brilano.gait.row
import com.brilano.gait.savedSession
import com.brilano.gait.viewModel
import com.brilano.gait.viewmodel.GaitViewModel
import com.brilano.gait.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Session CSV files are written here; the trash test counts them to see purges reach the disk.
     */
    private val sessionsDir get() = File(app.filesDir, "sessions")

    @Before
    fun setUp() {
        app.prefs.tutorialSeen = true
    }

    @After
    fun tearDown() = forgetProcessSingletons()

    /**
     * Returns epoch millis for today minus daysAgo at the given hour in local time, with smaller
     * fields zeroed; for example, at(0, 8) is today at 08:00, which the list labels 08:00.
     */
    private fun at(daysAgo: Int, hour: Int) = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_YEAR, -daysAgo)
        set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    /**
     * Limiting the match to clickable nodes inside a dialog separates a confirm button from the
     * button that opened the dialog under the same label.
     */
    private fun inDialog(text: String): SemanticsNodeInteraction =
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()))

    /**
     * Opens the records tab, taps the row with that time label and waits for the detail screen.
     */
    private fun openDetail(time: String) {
        compose.onNodeWithText("记录").performClick()
        compose.onNodeWithText(time).performClick()
        compose.awaitText("记录详情")
    }

    /**
     * Robolectric's latest toast text; it is polled because saves and reanalysis report after the
     * click returns.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun recordsAreGroupedByDayNewestFirstAndGoThroughTheTrash() {
        // Sessions are inserted out of time order, so the list's order must come from their times
        // rather than from insertion.
        val (_, yesterday) = savedSession(app, 20.0, at(1, 10))
        val (_, early) = savedSession(app, 20.0, at(0, 8))
        val (_, late) = savedSession(app, 20.0, at(0, 9))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            compose.onNodeWithText("记录").performClick()
            // Reads a node's top edge in root coordinates, where a smaller value is higher on
            // screen.
            val top = { text: String -> compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top }
            val day = SimpleDateFormat("yyyy年MM月dd日", Locale.getDefault())
            val today = day.format(Date(at(0, 8)))
            val previous = day.format(Date(at(1, 10)))
            // Today's date header sits above 09:00, and 09:00 sits above 08:00.
            assertTrue(top(today) < top("09:00") && top("09:00") < top("08:00"))
            // Yesterday's group lies below today's and has to be scrolled into view first.
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("10:00"))
            assertTrue(top(previous) < top("10:00"))
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("回收站"))
            compose.onNodeWithText("回收站").assertIsDisplayed()

            compose.onAllNodesWithContentDescription("删除")[1].performClick() // the 08:00 row
            inDialog("删除").performClick()
            compose.awaitText("回收站（1）")
            compose.onNodeWithText("08:00").assertDoesNotExist()
            compose.onNodeWithText("回收站（1）").performClick()
            // Restoring empties the trash, and going back shows 08:00 in the list again.
            compose.onNodeWithText("恢复").performClick()
            compose.awaitText("回收站是空的")
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            compose.awaitText("08:00")

            compose.onAllNodesWithContentDescription("删除")[0].performClick() // 09:00
            inDialog("删除").performClick()
            compose.awaitText("回收站（1）")
            // With 09:00 gone, the 08:00 row's delete button is now index 0.
            compose.onAllNodesWithContentDescription("删除")[0].performClick() // 08:00
            inDialog("删除").performClick()
            compose.awaitText("回收站（2）")
            compose.onNodeWithText("回收站（2）").performClick()
            // The test does not fix which trashed record is listed first, so purged is taken as
            // whichever of early and late is no longer in the trash.
            compose.onAllNodesWithText("彻底删除")[0].performClick()
            inDialog("彻底删除").performClick()
            waitUntil { runTrash(vm).size == 1 }
            val purged = listOf(early, late).single { it.id !in runTrash(vm).map(GaitSession::id) }
            // A purged session loses its row and its files, whose names start with gait_<id>_.
            assertEquals(null, row(vm, purged.id))
            waitUntil { sessionsDir.list()!!.none { it.startsWith("gait_${purged.id}_") } }

            // Emptying purges the other record, leaving yesterday's session and its 2 files: the
            // CSV and its .diag.txt.
            compose.onNodeWithText("清空").performClick()
            inDialog("全部删除").performClick()
            compose.awaitText("回收站是空的")
            waitUntil { runTrash(vm).isEmpty() }
            assertEquals(listOf(yesterday.id), runBlocking { vm.allSessions.first() }.map { it.id })
            waitUntil { sessionsDir.list()!!.size == 2 } // the remaining CSV and its .diag.txt
        }
    }

    private fun runTrash(vm: GaitViewModel) = runBlocking { vm.allTrashedSessions.first() }

    @Test
    fun detailShowsFiguresChartsAndEventsAndGuardsUnsavedRecordInfo() {
        // A 30.0 session gives stored totals that the detail must show unchanged.
        val (_, session) = savedSession(app, 30.0, at(0, 8))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            openDetail("08:00")
            compose.onNodeWithText("步速曲线").assertIsDisplayed()
            compose.onNodeWithText("总步数").performScrollTo()
            compose.onNodeWithText(session.totalSteps.toString()).assertIsDisplayed()
            // Cadence is shown to one decimal with its unit, formatted here in the default locale.
            compose.onNodeWithText(String.format("%.1f 步/分钟", session.averageCadence)).assertExists()
            compose.onNodeWithText("平均转身时长").assertExists()
            compose.onNodeWithText("展开 v").performScrollTo().performClick()
            compose.onNodeWithText("运动强度（eLow / eHigh）").performScrollTo().assertIsDisplayed()

            compose.onNodeWithText("编辑").performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasText("姓名")).performTextInput("李四")
            // Going back with an unsaved name warns first; cancelling keeps the edit so it can
            // still be saved.
            compose.onNodeWithText("返回").performClick()
            compose.awaitText("返回将丢弃未保存的修改。")
            inDialog("取消").performClick()
            compose.onAllNodesWithText("保存")[0].performScrollTo().performClick() // the record info card's
            compose.awaitText("李四")
            waitUntil { row(vm, session.id)!!.userName == "李四" }
            val saved = row(vm, session.id)!!
            // Saving renames the raw CSV after the subject and rewrites its first line as a '#'
            // header of the info fields.
            assertTrue(saved.rawCsvName, saved.rawCsvName.startsWith("李四_"))
            assertTrue(File(sessionsDir, saved.rawCsvName).readLines().first().startsWith("# 姓名=李四,"))
            compose.onNodeWithText("编辑").performScrollTo().performClick() // a second edit starts from the saved values
            compose.onNode(hasSetTextAction() and hasText("李四")).assertExists()
            compose.onNodeWithText("取消").performScrollTo().performClick()
            compose.onNodeWithText("返回").performClick() // nothing unsaved: straight back
            compose.awaitText("李四")
            compose.onNodeWithText("记录详情").assertDoesNotExist()
        }
    }

    @Test
    fun rawCsvIsExportedSharedAndReanalysed() {
        val (saver, session) = savedSession(app, 30.0, at(0, 8))
        // Zeroing eLow makes the stored series differ from what the raw CSV produces, so
        // reanalysis shows up as the original seriesJson returning.
        val stale = SessionSeriesCodec.decodeSeries(session.seriesJson).map { it.copy(eLow = 0.0) }
        runBlocking { saver.repository.updateSession(session.copy(seriesJson = SessionSeriesCodec.encodeSeries(stale))) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            openDetail("08:00")
            // Answers the pending create-document request with the URI, then clears started
            // activities so later checks only see new launches.
            fun pickDocument(uri: Uri) = scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
                shadowOf(it).clearNextStartedActivities()
            }
            val out = ByteArrayOutputStream()
            val target = Uri.parse("content://documents/chosen.csv")
            shadowOf(app.contentResolver).registerOutputStream(target, out)
            compose.onAllNodesWithText("保存")[0].performScrollTo().performClick()
            pickDocument(target)
            waitUntil { toast() == "已保存 CSV 文件" }
            // The saved bytes must equal the session's raw CSV file in sessionsDir.
            assertArrayEquals(File(sessionsDir, session.rawCsvName).readBytes(), out.toByteArray())
            val broken = Uri.parse("content://documents/full.csv")
            // An output stream that throws on write must produce the failure toast.
            shadowOf(app.contentResolver).registerOutputStream(broken, object : OutputStream() {
                override fun write(b: Int) = throw IOException("no space")
            })
            compose.onAllNodesWithText("保存")[0].performClick()
            pickDocument(broken)
            waitUntil { toast() == "保存失败" }

            compose.onNodeWithText("分享").performClick()
            // Sharing wraps ACTION_SEND in a chooser, carrying the raw CSV as a FileProvider
            // stream under sessions/.
            scenario.onActivity {
                val chooser = shadowOf(it).nextStartedActivity
                assertEquals(Intent.ACTION_CHOOSER, chooser.action)
                @Suppress("DEPRECATION")
                val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
                assertEquals(Intent.ACTION_SEND, send.action)
                @Suppress("DEPRECATION")
                assertEquals("content://com.brilano.gait.fileprovider/sessions/${session.rawCsvName}",
                    send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM).toString())
            }
            // Sharing stores sharedAtMs, which the detail then shows as already shared.
            waitUntil { row(vm, session.id)!!.sharedAtMs > 0 }
            compose.awaitText("分享过", substring = true)

            // with unsaved edits the warning asks first
            compose.onNodeWithText("编辑").performScrollTo().performClick()
            compose.onNode(hasSetTextAction() and hasText("姓名")).performTextInput("王五")
            // With unsaved edits the share warns first and starts nothing until confirmed, as the
            // null check shows.
            compose.onNodeWithText("分享").performScrollTo().performClick()
            compose.awaitText("记录信息尚未保存，分享的文件不包含未保存的修改。")
            scenario.onActivity { assertEquals(null, shadowOf(it).nextStartedActivity) }
            inDialog("仍然分享").performClick()
            scenario.onActivity { assertEquals(Intent.ACTION_CHOOSER, shadowOf(it).nextStartedActivity.action) }
            compose.onNodeWithText("取消").performScrollTo().performClick() // leave edit mode

            // Reanalysis rebuilds from the raw CSV, so the duration and seriesJson match the
            // original session again.
            compose.onNodeWithText("重算本条记录").performScrollTo().performClick()
            compose.awaitText("确定重新分析该记录吗？")
            inDialog("重新分析").performClick()
            waitUntil { toast() == "已重新分析" }
            assertEquals(session.validDurationSeconds, row(vm, session.id)!!.validDurationSeconds) // the raw CSV gives back its figures
            val series = SessionSeriesCodec.decodeSeries(row(vm, session.id)!!.seriesJson) // the charts follow the recomputed series
            assertEquals(session.seriesJson, row(vm, session.id)!!.seriesJson)
            compose.onNodeWithText("展开 v").performScrollTo().performClick()
            // The expanded chart caption shows the means of the recomputed series to two decimals.
            compose.onNodeWithText("eLow均值 %.2f · eHigh均值 %.2f".format(series.map { it.eLow }.average(),
                series.map { it.eHigh }.average())).performScrollTo().assertIsDisplayed()
        }
    }

    @Test
    fun uploadFromTheDetailAsksConsentThenSettingsAndShowsTheOutcome() {
        val cloud = CloudBackend(0)
        try {
            // The token t1 typed into the settings dialog lets uploads through; switching the
            // backend to t2 later makes the signing step answer 401.
            cloud.token = "t1"
            val (_, first) = savedSession(app, 20.0, at(0, 8))
            val (_, second) = savedSession(app, 20.0, at(0, 9))
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                val vm = scenario.viewModel()
                openDetail("08:00")
                // The first upload asks for consent, then opens the endpoint and token dialog
                // because neither is configured.
                compose.onNodeWithText("上传").performScrollTo().performClick()
                compose.awaitText("上传数据到研究团队")
                compose.onNodeWithText("我已阅读并同意上述内容").performScrollTo().performClick()
                compose.onNodeWithText("同意并上传").performClick()
                compose.awaitText("配置云函数")
                compose.onNode(hasSetTextAction() and hasText("云函数地址")).performTextInput(cloud.endpoint())
                compose.onNode(hasSetTextAction() and hasText("上传口令（UPLOAD_TOKEN）")).performTextInput("t1")
                inDialog("保存").performClick()
                compose.awaitText("已上传 ✓")
                // With no name filled in, the cloud path uses 未署名 and then the raw CSV name.
                compose.awaitText("云端路径：uploads/未署名/${first.rawCsvName}", substring = true)
                // uploadVersion counts this record's uploads: 1 after the first, 2 after the
                // edited version.
                assertEquals(1, row(vm, first.id)!!.uploadVersion)

                compose.onNodeWithText("编辑").performScrollTo().performClick()
                compose.onNode(hasSetTextAction() and hasText("姓名")).performTextInput("赵六")
                compose.onAllNodesWithText("保存")[0].performScrollTo().performClick()
                compose.awaitText("上传修改后的新版")
                compose.onNodeWithText("上传修改后的新版").performScrollTo().performClick()
                compose.awaitText("上传新版到云端", substring = true)
                assertEquals(2, row(vm, first.id)!!.uploadVersion)
                // The re-upload is stored under a key ending in （新版）.csv.
                assertTrue(cloud.objects.keys.any { it.endsWith("（新版）.csv") })

                compose.onNodeWithText("返回").performClick()
                cloud.token = "t2" // the backend's token changes: the upload is refused
                compose.onNodeWithText("09:00").performClick()
                compose.onNodeWithText("上传").performScrollTo().performClick()
                compose.awaitText("失败原因：签名服务返回 401", substring = true)
                // The refused upload is recorded on the second record's row as uploadState 3.
                assertEquals(3, row(vm, second.id)!!.uploadState)
            }
        } finally {
            cloud.stop()
        }
    }
}
