/*
 * Robolectric UI tests of the profile tab and its panels. They cover the subject archive, the
 * about page's update check, download and install, the interruption-help wizard that opens system
 * settings pages, and the sensor panel with live values and CSV import and export. Each test
 * launches MainActivity with tutorialSeen set and drives it through Compose nodes. Results are
 * read from the view model, from shadows of started activities, the package manager and the
 * content resolver, or from a CloudBackend the test configures. File pickers are answered by
 * returning a content URI, registered on the shadow resolver, to the activity's pending for-result
 * request.
 */
package com.brilano.gait.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cloud.CloudBackend
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.MainActivity
import com.brilano.gait.SensorHost
import com.brilano.gait.awaitText
import com.brilano.gait.forgetProcessSingletons
import com.brilano.gait.savedSession
import com.brilano.gait.viewModel
import com.brilano.gait.waitUntil
import com.brilano.gait.walkFrames
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream

@RunWith(RobolectricTestRunner::class)
class ProfileAndPanelsTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()

    @Before
    fun setUp() {
        app.prefs.tutorialSeen = true
    }

    @After
    fun tearDown() = forgetProcessSingletons()

    /**
     * Finds a text field by its label or its current text; onNode fails if more than one field
     * matches.
     */
    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    @Test
    fun subjectsAreAddedEditedDeletedAndOfferedForRecordInfo() {
        // One saved session gives the records tab an entry without record info, which is opened at
        // the end to pick a subject.
        savedSession(app, 20.0)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            compose.onNodeWithText("我的").performClick()
            compose.onNodeWithText("监测记录").assertDoesNotExist() // the title names the tab
            compose.onNodeWithText("受试者档案管理").performClick()
            compose.awaitText("还没有保存的受试者")
            compose.onNodeWithText("＋ 新增受试者").performClick()
            field("姓名").performTextInput("钱七")
            compose.onNodeWithText("男").performClick()
            // The summary line further down expects 66岁, so the 岁 typed into the field must not
            // end up doubled.
            field("年龄").performTextInput("66岁")
            field("身高（cm）").performTextInput("172")
            compose.onNodeWithText("帕金森").performScrollTo().performClick()
            compose.onNodeWithText("手持").performScrollTo().performClick()
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.awaitText("男 · 66岁 · 172cm · 帕金森 · 手持")

            compose.onNodeWithText("编辑").performClick()
            // performTextReplacement swaps the whole value, so 67 replaces 66 instead of being
            // appended to it.
            field("年龄").performTextReplacement("67")
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.awaitText("男 · 67岁 · 172cm · 帕金森 · 手持")
            // The edit must reach the stored subjects, not only the card on screen.
            waitUntil { runBlocking { vm.allSubjects.first() }.map { it.age } == listOf(67) }

            compose.onNodeWithText("＋ 新增受试者").performClick()
            field("姓名").performTextInput("孙八")
            compose.onNodeWithText("保存").performScrollTo().performClick()
            compose.awaitText("孙八")
            // Index 1 is the second subject's delete button; deleting it must leave only 钱七, which
            // shows 孙八 was listed second.
            compose.onAllNodes(hasText("删除"))[1].performClick()
            waitUntil { runBlocking { vm.allSubjects.first() }.map { it.userName } == listOf("钱七") }
            waitUntil { compose.onAllNodesWithText("孙八").fetchSemanticsNodes().isEmpty() }

            // the saved subject is offered when filling record info
            scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            // The back press above closes the subject list so the bottom tabs can be reached
            // again.
            compose.onNodeWithText("记录").performClick()
            compose.onNodeWithText("未填写信息").performClick()
            compose.onNodeWithText("编辑").performScrollTo().performClick()
            // The count of 1 in the label matches the single subject left after the delete.
            compose.onNodeWithText("选择已保存的受试者（1）").performScrollTo().performClick()
            // Limiting the match to a popup selects the menu entry rather than another node with
            // the same text.
            compose.onNode(hasText("钱七") and hasAnyAncestor(isPopup())).performClick()
            // Picking a subject fills both the name and the age fields.
            compose.onNode(hasSetTextAction() and hasText("钱七")).assertExists()
            compose.onNode(hasSetTextAction() and hasText("67")).assertExists()
        }
    }

    @Test
    fun aboutChecksForUpdatesDownloadsAndInstalls() {
        // The backend runs from the start, but the endpoint is set only after the first check,
        // which therefore reports that no server address is configured.
        val cloud = CloudBackend(0)
        try {
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithText("我的").performClick()
                compose.onNodeWithText("关于").performClick()
                compose.onNodeWithText("版本 1.0").assertIsDisplayed()
                compose.onNodeWithText("检查更新").performClick()
                compose.awaitText("检查失败：尚未配置服务器地址")

                app.prefs.cloudEndpoint = cloud.endpoint()
                // A latestVersionCode of 1 matches this build and gives the up-to-date message;
                // the later value of 3 is newer and offers the update.
                cloud.latestVersionCode = 1
                compose.onNodeWithText("检查更新").performClick()
                compose.awaitText("已是最新版本（v1.0）")

                // 150,000 bytes with a repeating 0..96 pattern, so the byte comparison at the end
                // catches a truncated or reordered download.
                val apk = File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(150_000) { (it % 97).toByte() }) }
                cloud.apk = apk
                cloud.latestVersionCode = 3
                cloud.updateMessage = "新版改进了转身识别"
                cloud.downloadPageUrl = cloud.endpoint() + "page"
                compose.onNodeWithText("检查更新").performClick()
                compose.awaitText("发现新版本（当前 v1.0）")
                compose.onNodeWithText("新版改进了转身识别").assertIsDisplayed()
                compose.onNodeWithText("打开下载页").performClick()
                // The download page is opened as a view of the exact downloadPageUrl string.
                assertEquals(cloud.endpoint() + "page", shadowOf(app).nextStartedActivity.dataString)
                // The shadow package manager reports that installing packages may be requested
                // before the download starts.
                shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
                compose.onNodeWithText("下载并安装").performClick()
                compose.awaitText("下载完成，正在打开安装程序…")
                val install = shadowOf(app).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, install.action)
                // The cached file is named after latestVersionCode 3 and handed to the installer
                // as a FileProvider cache URI, and its bytes must equal the served APK.
                assertEquals("content://com.brilano.gait.fileprovider/cache/update-3.apk", install.dataString)
                assertEquals(apk.readBytes().toList(), File(app.cacheDir, "update-3.apk").readBytes().toList())
            }
        } finally {
            cloud.stop()
        }
    }

    @Test
    fun interruptionHelpWizardOpensEachSettingsPage() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithText("记录总是中断？").performScrollTo().performClick()
            // The wizard has 4 steps; step 1 starts as not done because battery optimisations are
            // not yet ignored.
            compose.awaitText("第 1 / 4 步")
            compose.onNodeWithText("尚未完成").assertIsDisplayed()
            // Reads the next activity the wizard started, on the main thread; the !! fails the
            // test if nothing was started.
            val started = { var i: Intent? = null; scenario.onActivity { i = shadowOf(it).nextStartedActivity }; i!! }
            compose.onNodeWithText("打开电池优化设置").performClick()
            assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started().action)
            // The app is marked as ignoring battery optimisations, then the activity is paused and
            // resumed as if returning from settings. That step must show as done after the resume.
            shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIgnoringBatteryOptimizations(app.packageName, true)
            scenario.moveToState(Lifecycle.State.CREATED) // in the settings page
            compose.waitForIdle()
            scenario.moveToState(Lifecycle.State.RESUMED) // and back
            compose.awaitText("✓ 已完成")
            compose.onNodeWithText("下一步").performClick()
            compose.onNodeWithText("打开省电模式设置").performClick()
            assertEquals(Settings.ACTION_BATTERY_SAVER_SETTINGS, started().action)
            compose.onNodeWithText("下一步").performClick()
            compose.onNodeWithText("打开应用设置页").performScrollTo().performClick()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started().action)
            compose.onNodeWithText("下一步").performClick()
            // The fourth step opens no settings page, and its done button leads back to the
            // monitoring screen.
            compose.awaitText("4. 记录期间保持屏幕常亮")
            compose.onNodeWithText("已完成").performClick()
            compose.awaitText("开始监测")
        }
    }

    @Test
    fun sensorPanelShowsLiveValuesAndImportsAndExportsSensorCsv() {
        val host = SensorHost(app)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNode(hasClickAction() and SemanticsMatcher.keyNotDefined(SemanticsProperties.Text)).performClick() // ⚙
            compose.awaitText("传感器")
            compose.onNodeWithText("传感器已就绪").assertIsDisplayed()
            // Every fed frame carries these six values; the panel shows two decimals, so 0.125
            // rounds to 0.13.
            host.feed(0.2) { floatArrayOf(1.5f, -2.25f, 9.75f, 0.5f, 0.125f, -0.25f) }
            compose.awaitText("-2.25")
            compose.onNodeWithText("9.75").assertIsDisplayed()
            compose.onNodeWithText("0.13").assertIsDisplayed()

            fun pick(uri: Uri, action: String) = scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(action, request.intent.action)
                shadowOf(it).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
            }
            val resolver = shadowOf(app.contentResolver)
            // The header follows the layout the phone records; walkFrames(12.0, 1_000, hz = 100)
            // yields the 1200 frames that the import message reports.
            val csv = "timestamp_ms,ax,ay,az,gx,gy,gz,sensor_ns,eLow,eHigh\n" +
                walkFrames(12.0, 1_000, hz = 100).joinToString("\n") { it.toCsvLine() } // as the phone records
            resolver.registerInputStream(Uri.parse("content://docs/walk.csv"), ByteArrayInputStream(csv.toByteArray()))
            compose.onNodeWithText("导入 CSV").performScrollTo().performClick()
            pick(Uri.parse("content://docs/walk.csv"), Intent.ACTION_OPEN_DOCUMENT)
            compose.awaitText("已导入 1200 帧并完成分析")
            val steps = scenario.viewModel().totalSteps.value
            // Wide ranges allow for detector tolerance: 20..24 steps and 110..130 steps per minute
            // for this synthetic walk, and the step count must also appear on screen.
            assertEquals(true, steps.toInt() in 20..24)
            compose.onNodeWithText(steps).assertExists()
            val cadence = scenario.viewModel().cadence.value
            assertTrue(cadence, cadence.toDouble() in 110.0..130.0)

            // A file holding only a comment line yields no frames; a stream that throws on read
            // yields the read-failure message instead.
            resolver.registerInputStream(Uri.parse("content://docs/empty.csv"), ByteArrayInputStream("# nothing\n".toByteArray()))
            compose.onNodeWithText("导入 CSV").performScrollTo().performClick()
            pick(Uri.parse("content://docs/empty.csv"), Intent.ACTION_OPEN_DOCUMENT)
            compose.awaitText("文件中没有有效的传感器数据")
            resolver.registerInputStream(Uri.parse("content://docs/bad.csv"), object : InputStream() {
                override fun read(): Int = throw IOException("unreadable")
            })
            compose.onNodeWithText("导入 CSV").performScrollTo().performClick()
            pick(Uri.parse("content://docs/bad.csv"), Intent.ACTION_OPEN_DOCUMENT)
            compose.awaitText("导入失败：无法读取该文件")

            // the frames of the last good import are exported
            resolver.registerInputStream(Uri.parse("content://docs/walk2.csv"), ByteArrayInputStream(csv.toByteArray()))
            // A fresh stream under a new URI is needed because the first walk stream was already
            // read to its end.
            compose.onNodeWithText("导入 CSV").performScrollTo().performClick()
            pick(Uri.parse("content://docs/walk2.csv"), Intent.ACTION_OPEN_DOCUMENT)
            compose.awaitText("已导入 1200 帧并完成分析")
            val out = ByteArrayOutputStream()
            resolver.registerOutputStream(Uri.parse("content://docs/out.csv"), out)
            compose.onNodeWithText("导出 CSV").performScrollTo().performClick()
            pick(Uri.parse("content://docs/out.csv"), Intent.ACTION_CREATE_DOCUMENT)
            compose.awaitText("已导出 1200 帧")
            // 1201 lines is the header plus one line for each of the 1200 frames.
            assertEquals(1201, out.toString(Charsets.UTF_8.name()).trim().lines().size)
        }
    }
}
