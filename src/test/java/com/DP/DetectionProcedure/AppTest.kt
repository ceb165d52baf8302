/*
 * Robolectric UI tests of the consent flow and of the secondary screens, run through the real
 * MainActivity. Every test runs between the resetSingletons and closeApp helpers. The activity is
 * started by launchMain rather than by the rule.
 */
package com.DP.DetectionProcedure

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.DP.DetectionProcedure.data.preferences.PreferencesManager
import com.DP.DetectionProcedure.data.preferences.SpeedUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * An empty compose rule sets no content itself. It reaches the Compose tree of whatever
     * activity launchMain started.
     */
    @get:Rule val rule = createEmptyComposeRule()

    @After fun tearDown() = closeApp()

    @Before fun setUp() = resetSingletons()

    /**
     * Agreeing must both store the flag and initialize the location service. The second launch
     * then shows that the flag is read back, because the dialog no longer appears.
     */
    @Test fun agreeingKeepsConsentAndMakesTheLocationService() {
        val activity = launchMain()
        rule.onNodeWithText("同意并开始").performClick()
        rule.onNodeWithText("同意并开始").assertDoesNotExist()
        assertTrue(PreferencesManager.getInstance(app).isPrivacyPolicyAgreed)
        // Without the location service a started detection ends at once.
        FakeGps.grantAndEnable()
        rule.onNodeWithText("开始检测").performClick()
        rule.onNodeWithText("停止").assertIsDisplayed()
        // Stopped through the ViewModel and idled, so no detection is still running when the
        // activity is launched again.
        activity.speedViewModel().stopDetection()
        rule.waitForIdle()

        launchMain()
        rule.waitForIdle()
        rule.onNodeWithText("同意并开始").assertDoesNotExist()
    }

    /**
     * Disagreeing calls finish and never reaches onAgree, so the stored flag stays false.
     */
    @Test fun disagreeingFinishesAndSavesNothing() {
        val activity = launchMain()
        rule.onNodeWithText("不同意并退出").performClick()
        assertTrue(activity.isFinishing)
        assertFalse(PreferencesManager.getInstance(app).isPrivacyPolicyAgreed)
    }

    /**
     * Shows that the more screen's unit choice reaches both the activity's ViewModel and
     * PreferencesManager. Also shows that the back arrow on each secondary screen returns to home.
     */
    @Test fun moreAndPrivacyPolicyOpenFromHomeAndBackReturns() {
        val activity = launchMain()
        rule.onNodeWithText("同意并开始").performClick()
        rule.onNodeWithText("更多").performClick()
        rule.onNodeWithText("公里/小时 (km/h)").performClick()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("开始检测").assertIsDisplayed()
        assertEquals(SpeedUnit.KILOMETERS_PER_HOUR, activity.speedViewModel().speedUnit.value)
        assertEquals(SpeedUnit.KILOMETERS_PER_HOUR, PreferencesManager.getInstance(app).speedUnit)

        rule.onNodeWithText("隐私").performClick()
        // Matched as a substring, because the paragraph goes on after its heading.
        rule.onNodeWithText("4. 存储", substring = true).assertIsDisplayed()
        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("开始检测").assertIsDisplayed()
    }
}
