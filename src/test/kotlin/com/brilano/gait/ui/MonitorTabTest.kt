/*
 * Robolectric UI tests that drive the monitoring tab end to end through MainActivity. setUp marks
 * the tutorial as seen, turns the metronome off and builds a SensorHost, whose feed calls the
 * tests use to move a recording forward. Each test clicks Compose nodes found by their labels. It
 * then checks the result in the view model (phase, live stats, sessions, subjects), in
 * preferences, and in Robolectric shadows of the keep-alive service, vibrator, tone generator and
 * window flags. Together the tests cover stop-while-waiting, recording, pause and save, the
 * recording options, the anti-touch lock, draft recovery and the server version gate.
 */
package com.brilano.gait.ui

import android.os.Vibrator
import android.os.VibratorManager
import android.view.WindowManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import cloud.CloudBackend
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.MainActivity
import com.brilano.gait.SensorHost
import com.brilano.gait.awaitText
import com.brilano.gait.data.SessionDraftStore
import com.brilano.gait.data.SubjectSnapshot
import com.brilano.gait.forgetProcessSingletons
import com.brilano.gait.row
import com.brilano.gait.sensor.BeatMetronome
import com.brilano.gait.sensor.GaitKeepAliveService
import com.brilano.gait.storeDraft
import com.brilano.gait.viewModel
import com.brilano.gait.viewmodel.MonitorPhase
import com.brilano.gait.viewmodel.ServerGateState
import com.brilano.gait.waitUntil
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class MonitorTabTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()
    /**
     * Built anew in setUp for every test, because it needs the application context.
     */
    private lateinit var host: SensorHost

    @Before
    fun setUp() {
        app.prefs.tutorialSeen = true
        // With the metronome off, the only tone counted in the first test is the one played when
        // recording starts; the options test turns the metronome on through the UI.
        app.prefs.metronomeEnabled = false
        host = SensorHost(app)
    }

    @After
    fun tearDown() = forgetProcessSingletons()

    @Test
    fun recordingFromStartToSavedRecordInfo() {
        // With the lock off, the stop and pause buttons take clicks directly; the anti-touch test
        // covers the locked case.
        app.prefs.antiTouchEnabled = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            // stop while waiting: nothing is saved and the user is told
            compose.onNodeWithText("开始监测").performScrollTo().performClick()
            // feed(0.5) does not leave the waiting phase, so stopping here must store no session,
            // as the check after the message confirms.
            host.feed(0.5)
            compose.onNodeWithText("停止监测").performScrollTo().performClick()
            compose.onNodeWithText("停止").performClick()
            compose.awaitText("尚未监测到行走，本次未记录有效数据")
            assertTrue(runBlocking { vm.allSessions.first() }.isEmpty())

            compose.onNodeWithText("开始监测").performScrollTo().performClick()
            // Starting monitoring starts GaitKeepAliveService, and the final stop further down
            // must stop that same service.
            assertEquals(GaitKeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
            host.feed(1.2)
            // After 1.2 the screen shows a detection count without recording yet; the next 1.8
            // brings it into the recording state.
            compose.onNodeWithText("已检测", substring = true).assertIsDisplayed()
            host.feed(1.8)
            compose.awaitText("记录中")
            val vibrator = app.getSystemService(VibratorManager::class.java)!!.defaultVibrator
            // The pattern is 0 ms delay followed by 600 ms of vibration.
            assertArrayEquals(longArrayOf(0, 600), shadowOf(vibrator).pattern) // the recording-start alert
            assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
            host.feed(4.0)
            compose.onNodeWithText("良好").assertIsDisplayed()
            compose.onNodeWithText("记录").performClick() // tabs are blocked while monitoring
            compose.awaitText("请暂停或停止监测后访问记录！")
            compose.mainClock.advanceTimeBy(5_000) // the snackbar goes
            // 1.2 + 1.8 + 4.0 = 7.0 of fed data in this session must have produced at least 6 live
            // steps.
            assertTrue(vm.liveStats.value.steps >= 6)

            compose.onNodeWithText("暂停").performScrollTo().performClick()
            compose.awaitText("已暂停")
            compose.onNodeWithText("记录").performClick() // paused, the other tabs open
            compose.awaitText("回收站", substring = true)
            compose.onNodeWithText("监测").performClick()
            compose.onNodeWithText("继续").performScrollTo().performClick()
            host.feed(11.0)
            compose.onNodeWithText("停止监测").performScrollTo().performClick()
            compose.onNodeWithText("停止").performClick()
            // Stopping shows an analysing message before the record-info form; the two awaits wait
            // through both in order.
            compose.awaitText("正在分析", substring = true)
            compose.awaitText("补充本次记录信息")
            assertEquals(GaitKeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)

            compose.onNode(hasSetTextAction() and hasText("姓名")).performTextInput("张三")
            compose.onNodeWithText("女").performScrollTo().performClick()
            // The save-as-subject switch has no text of its own, so it is found as the toggleable
            // node beside that label.
            compose.onNode(isToggleable() and hasAnySibling(hasText("同时保存为常用受试者", substring = true)))
                .performScrollTo().performClick()
            compose.onNodeWithText("保存").performClick()
            compose.awaitText("上传数据到研究团队") // the first upload asks for consent
            compose.onNodeWithText("取消").performClick()

            // single() also proves that the earlier stopped-while-waiting attempt stored nothing.
            val id = runBlocking { vm.allSessions.first() }.single().id
            // The save lands in storage after the click, so the row is polled until the name
            // arrives rather than read once.
            waitUntil { row(vm, id)!!.userName == "张三" }
            assertEquals("女", row(vm, id)!!.gender)
            // Comparing the whole list fails if the switch stored no subject or stored a
            // duplicate.
            waitUntil { runBlocking { vm.allSubjects.first() }.map { it.userName } == listOf("张三") }
            compose.onNodeWithText("记录").performClick()
            compose.onNodeWithText("张三").assertIsDisplayed()
        }
    }

    @Test
    fun recordingOptionsPersistAndReachTheRecording() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            compose.onNodeWithText("记录选项").performScrollTo().performClick()
            compose.awaitText("播放节拍音")

            // The first two help buttons each open a dialog, and each dialog is closed before the
            // next tap so the next "?" node can be reached.
            compose.onAllNodes(hasText("?"))[0].performClick()
            compose.awaitText("为什么要常亮", substring = true)
            compose.onNodeWithText("知道了").performClick()
            compose.onAllNodes(hasText("?"))[1].performClick()
            compose.awaitText("作用二", substring = true)
            compose.onNodeWithText("知道了").performClick()

            // metronome on, a preset, then a custom value
            compose.onAllNodes(isToggleable())[2].performClick()
            // Index 2 among the toggleable nodes is the metronome switch only by its position in
            // this layout; the preference is written at the moment of the tap.
            assertTrue(app.prefs.metronomeEnabled)
            compose.onNodeWithText("90").performClick()
            assertEquals(90, app.prefs.metronomeBpm)
            compose.onNodeWithText("其他").performClick()
            // onNode needs exactly one match, which holds because the custom-value dialog has a
            // single text field.
            val field = compose.onNode(hasSetTextAction())
            // 250 leaves the confirm button disabled, and so does an empty field.
            field.performTextInput("250")
            compose.onNodeWithText("确定").assertIsNotEnabled()
            field.performTextClearance()
            compose.onNodeWithText("确定").assertIsNotEnabled()
            // Typing 1a50 ends up as 150 in both the view model and the preferences, so the stray
            // letter is dropped rather than the whole input being refused.
            field.performTextInput("1a50")
            compose.onNodeWithText("确定").assertIsEnabled().performClick()
            assertEquals(150, vm.metronomeBpm.value)
            assertEquals(150, app.prefs.metronomeBpm)

            compose.onNodeWithText("查看使用教程").performClick()
            compose.awaitText("使用前必做设置")
        }
        // This second launch checks the keep-screen-on flag and the metronome that was switched on
        // above, with the lock off so the stop button can be clicked.
        app.prefs.antiTouchEnabled = false
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val flags = {
                compose.waitForIdle()
                var f = 0
                scenario.onActivity { f = it.window.attributes.flags }
                f and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            }
            // flags waits for Compose to go idle, reads the window flags on the main thread
            // through onActivity and masks FLAG_KEEP_SCREEN_ON; 0 means the flag is clear.
            assertEquals(0, flags())
            compose.onNodeWithText("开始监测").performScrollTo().performClick()
            host.feed(0.3)
            // Monitoring sets the flag and starts the metronome; returning to the start button
            // must clear both.
            assertTrue(flags() != 0)
            assertTrue(BeatMetronome.isPlaying)
            compose.onNodeWithText("停止监测").performScrollTo().performClick()
            compose.onNodeWithText("停止").performClick()
            compose.awaitText("开始监测")
            assertEquals(0, flags())
            assertFalse(BeatMetronome.isPlaying)
        }
    }

    @Test
    fun antiTouchLockSwallowsTouchesUntilTheDotsArePassedInOrder() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val vm = scenario.viewModel()
            // The dot centres are given as fractions of the root's width and height; swipe
            // converts indices into these points and drags through them in the given order.
            val dots = listOf(0.25f to 0.62f, 0.5f to 0.42f, 0.75f to 0.62f)
            fun swipe(vararg order: Int) = compose.onAllNodes(isRoot())[0].performTouchInput {
                val at = order.map { Offset(width * dots[it].first, height * dots[it].second) }
                down(at.first())
                at.drop(1).forEach { moveTo(it) }
                up()
            }
            // In round 0 the help dialog is simply closed, so antiTouchHelpSeen stays false and
            // the help shows again in round 1. In round 1 the "do not show again" option is
            // ticked, so the preference becomes true.
            repeat(2) { round ->
                compose.onNodeWithText("开始监测").performScrollTo().performClick()
                // feed(3.0) reaches recording, where the lock engages.
                host.feed(3.0)
                compose.awaitText("防误触锁定中")
                compose.onNodeWithText("停止监测").performClick() // covered: the touch reaches the lock only
                compose.awaitText("不再提示")
                // Because the stop confirmation never opens, the click was swallowed by the lock.
                compose.onNodeWithText("停止监测？").assertDoesNotExist()
                if (round == 1) compose.onNodeWithText("不再提示").performClick()
                compose.onNodeWithText("知道了").performClick()
                assertEquals(round == 1, app.prefs.antiTouchHelpSeen)

                // The order 1, 0, 2 triggers the order error; 0, 1, 2 unlocks the screen while the
                // phase stays RECORDING.
                swipe(1, 0, 2)
                compose.awaitText("顺序错误：请按 1 → 2 → 3 重新连接")
                swipe(0, 1, 2)
                compose.onNodeWithText("防误触锁定中").assertDoesNotExist()
                assertEquals(MonitorPhase.RECORDING, vm.phase.value)
                compose.onNodeWithText("停止监测").performScrollTo().performClick()
                compose.onNodeWithText("停止").performClick()
                compose.awaitText("补充本次记录信息")
                // Cancelling the form returns to the start button, which the next round clicks.
                compose.onNodeWithText("取消").performClick()
            }
        }
    }

    @Test
    fun draftRecoveryResumesFinishesOrDiscards() {
        // storeDraft leaves an unfinished 20.0 recording before launch; resuming it must restore
        // 1000 sensor frames into the view model.
        storeDraft(app, 20.0)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("发现未完成的记录")
            compose.onNodeWithText("继续监测").performClick()
            compose.awaitText("记录中")
            assertEquals(1000, scenario.viewModel().sensorFrameCount)
        }
        // The remembered subject's height of 158 must pre-fill the form when the recovered draft
        // is stopped.
        app.prefs.rememberSubject(SubjectSnapshot(heightCm = 158))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.awaitText("发现未完成的记录")
            compose.onNodeWithText("停止监测", substring = true).performClick()
            compose.awaitText("补充本次记录信息")
            compose.onNode(hasSetTextAction() and hasText("身高（cm）")).assert(hasText("158")) // the last subject's height
            // Stopping the draft saves exactly one session and removes the draft.
            assertEquals(1, runBlocking { scenario.viewModel().allSessions.first() }.size)
            assertFalse(SessionDraftStore(app).hasDraft())
        }
        // A new 5.0 draft is discarded; removal is polled because it completes after the dialog
        // closes.
        storeDraft(app, 5.0)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.awaitText("发现未完成的记录")
            compose.onNodeWithText("丢弃本次记录").performClick()
            compose.onNodeWithText("丢弃").performClick()
            waitUntil { !SessionDraftStore(app).hasDraft() }
            compose.onNodeWithText("发现未完成的记录").assertDoesNotExist()
        }
    }

    @Test
    fun serverGateLocksAnOldVersionAndOtherwiseLetsTheAppRun() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("开始监测").assertIsDisplayed() // unconfigured
        }
        // The backend is stopped in finally so it is released even when an assertion fails. A
        // minVersionCode of 2 locks this build behind the server's message and hides the start
        // button.
        val cloud = CloudBackend(0)
        try {
            cloud.minVersionCode = 2
            cloud.lockMessage = "此版本已停用，请联系研究人员"
            app.prefs.cloudEndpoint = cloud.endpoint()
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.awaitText("此版本已停用，请联系研究人员")
                compose.onNodeWithText("当前版本已停用").assertIsDisplayed()
                compose.onNodeWithText("开始监测").assertDoesNotExist()
            }
        } finally {
            cloud.stop()
        }
        // The endpoint is still configured but the server is gone, and the gate must settle on OK
        // rather than stay locked.
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            waitUntil { scenario.viewModel().gateState.value == ServerGateState.OK } // unreachable
            compose.onNodeWithText("开始监测").assertIsDisplayed()
        }
    }
}
