/*
 * Robolectric UI test of the first launch of MainActivity. The test pages through the setup
 * tutorial and confirms that the agree button stays disabled until the data-notice checkbox is
 * ticked. After agreeing, it checks that the ready screen appears and that tutorialSeen is stored.
 * A second launch must then open on the start button with no tutorial. A SensorHost is created
 * before launch, and forgetProcessSingletons runs after each test.
 */
package com.brilano.gait.ui

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.brilano.gait.GaitMonitorApp
import com.brilano.gait.MainActivity
import com.brilano.gait.SensorHost
import com.brilano.gait.forgetProcessSingletons
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * createEmptyComposeRule leaves launching to ActivityScenario, so one test can launch
     * MainActivity twice and query the Compose tree of each launch.
     */
    @get:Rule
    val compose = createEmptyComposeRule()
    private val app: GaitMonitorApp get() = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() = forgetProcessSingletons()

    @Test
    fun firstStartShowsTheTutorialUntilItsAgreementIsAccepted() {
        SensorHost(app)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("使用前必做设置").assertIsDisplayed()
            // Five taps reach the page holding the agree button that the following lines look for.
            repeat(5) { compose.onNodeWithText("下一步").performClick() }
            compose.onNodeWithText("我已阅读并同意").assertIsNotEnabled()
            compose.onNodeWithText("我已阅读并理解上述数据说明", substring = true).performScrollTo().performClick()
            compose.onNodeWithText("我已阅读并同意").performScrollTo().performClick()
            compose.onNodeWithText("准备就绪").assertIsDisplayed()
            compose.onNodeWithText("传感器已就绪").assertIsDisplayed()
            assertTrue(app.prefs.tutorialSeen)
        }
        // The second launch reads the tutorialSeen preference stored by the first, which is what
        // keeps the tutorial from showing again.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("开始监测").assertIsDisplayed()
            compose.onNodeWithText("使用前必做设置").assertDoesNotExist()
        }
    }
}
