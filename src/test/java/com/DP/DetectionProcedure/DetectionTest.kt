/*
 * Robolectric tests of a detection run. They cover the permission dialog, live readings from fake
 * GPS fixes, pause and resume, saving on stop, the settings path after a refusal, one location
 * flow collected twice, and the error toast. setUp launches MainActivity and agrees to the policy,
 * so each test starts on the home screen with consent given. Fixes go through FakeGps, and the fix
 * helper passes it a check that speedData has changed; the tests assert on its Boolean result.
 */
package com.DP.DetectionProcedure

import android.Manifest
import android.location.Location
import android.provider.Settings
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.data.service.LocationService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DetectionTest {
    @get:Rule val rule = createEmptyComposeRule()
    /**
     * Set in setUp. The helpers below read its ViewModel and its Robolectric shadow.
     */
    private lateinit var activity: MainActivity

    @After fun tearDown() = closeApp()

    @Before fun setUp() {
        resetSingletons()
        activity = launchMain()
        rule.onNodeWithText("同意并开始").performClick()
    }

    /**
     * First asserts that fine location was among the permissions last requested. After answering,
     * it idles so the launcher callback and recomposition have both run.
     */
    private fun answerPermission(grant: Boolean) {
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.answerPermission(grant)
        rule.waitForIdle()
    }

    /**
     * Only latitude and speed vary; longitude is 2.35 and altitude 35.0. The result says whether
     * speedData changed, and the tests expect false while paused.
     */
    private fun fix(latitude: Double, speed: Float): Boolean {
        val data = activity.speedViewModel().speedData
        val before = data.value
        return FakeGps.fix(latitude, 2.35, speed, 35.0) { data.value != before }
    }

    // The AMap SDK keeps static state between tests of one sandbox and then stops listening to a
    // later test's GPS; a sandbox of its own gives this test a fresh SDK.
    @Config(instrumentedPackages = ["com.amap.api.location"])
    @Test fun grantedDetectionShowsSpeedsPausesResumesAndSavesOnStop() {
        rule.onNodeWithText("开始检测").performClick()
        // Confirming the explanation dialog launches the system request, which answerPermission
        // then answers.
        rule.onNodeWithText("确定").performClick()
        answerPermission(grant = true)
        // Two fixes 0.0001° of latitude apart, about 11.1 m, at 2 and 3 m/s. That gives current
        // 3.0, average 2.5 and maximum 3.0 in the checks below.
        assertTrue(fix(48.8560, 2f))
        assertTrue(fix(48.8561, 3f))
        rule.onNodeWithText("当前速度: 3.0 m/s").assertIsDisplayed()
        rule.onNodeWithText("平均速度: 2.5 m/s").assertIsDisplayed()
        rule.onNodeWithText("最高速度: 3.0 m/s").assertIsDisplayed()
        rule.onNodeWithText("距离: 11.1 米").assertIsDisplayed()
        rule.onNodeWithText("海拔: 35.0 米").assertIsDisplayed()

        rule.onNodeWithText("暂停").performClick()
        rule.onNodeWithText("已暂停").assertIsDisplayed()
        // While paused, a 9 m/s fix leaves speedData unchanged, so fix returns false and the
        // current speed stays 3.0.
        assertFalse(fix(48.8570, 9f))
        rule.onNodeWithText("当前速度: 3.0 m/s").assertIsDisplayed()
        rule.onNodeWithText("继续").performClick()
        // After resuming, a 2.5 m/s fix is accepted but does not raise the 3.0 maximum.
        assertTrue(fix(48.8571, 2.5f))
        rule.onNodeWithText("最高速度: 3.0 m/s").assertIsDisplayed()

        rule.onNodeWithText("停止").performClick()
        val records = activity.speedViewModel().records
        // The record appears later than the click, so the test idles until the records flow is no
        // longer empty.
        assertTrue(idleUntil { records.value.isNotEmpty() })
        val record = records.value.single()
        assertEquals(SpeedType.RUNNING, record.speedType)
        // The curve holds the three accepted speeds in order, without the 9 m/s fix sent while
        // paused.
        assertEquals("6'40\"", record.pace)
        assertEquals("2.0,3.0,2.5", record.speedCurve)
        rule.onNodeWithText("开始检测").assertIsDisplayed()
    }

    // A fresh SDK too, as above; the second package only keeps this sandbox apart from that test's.
    // Two collections of one service, the first ending first.
    @Config(instrumentedPackages = ["com.amap.api.location", "com.DP.DetectionProcedure.data.service"])
    @Test fun aSecondCollectionOfTheLocationFlowKeepsGettingFixesWhenTheFirstEnds() {
        FakeGps.grantAndEnable()
        val service = LocationService(app)
        val scope = CoroutineScope(Dispatchers.Main)
        val first = scope.launch { service.getLocationUpdates().collect {} }
        val fixes = mutableListOf<Location>()
        scope.launch { service.getLocationUpdates().collect { fixes += it } }
        // Idling lets both collectors subscribe before the first is cancelled. A later fix must
        // still reach the second.
        rule.waitForIdle()
        first.cancel()
        assertTrue(FakeGps.fix(48.8560, 2.35, 2f, 35.0) { fixes.isNotEmpty() })
        // Cancelling the scope ends the second collection, so nothing outlives the test.
        scope.cancel()
    }

    /**
     * Cancel closes the explanation without a request. A refusal switches the dialog to its denied
     * wording, and its confirm then starts the settings activity instead of asking again.
     */
    @Test fun withoutPermissionTheDialogExplainsAndARefusalLeadsToSettings() {
        rule.onNodeWithText("开始检测").performClick()
        rule.onNodeWithText("需要位置权限").assertIsDisplayed()
        rule.onNodeWithText("取消").performClick()
        rule.onNodeWithText("需要位置权限").assertDoesNotExist()
        assertFalse(activity.speedViewModel().isDetecting.value)

        rule.onNodeWithText("开始检测").performClick()
        rule.onNodeWithText("确定").performClick()
        answerPermission(grant = false)
        rule.onNodeWithText("位置权限已被拒绝", substring = true).assertIsDisplayed()
        rule.onNodeWithText("确定").performClick()
        // Robolectric's nextStartedActivity returns the intent that was passed to startActivity.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        assertFalse(activity.speedViewModel().isDetecting.value)
    }

    @Test fun aFailedFixShowsItsErrorToast() {
        FakeGps.grantAndEnable()
        rule.onNodeWithText("开始检测").performClick()
        // With no fix for about 12 seconds the SDK reports error 13.
        assertTrue(idleUntil(10_000) {
            // Each check moves the main looper's clock forward one second, so the loop can reach
            // the SDK's timeout in simulated time. The toast text starts with the code in
            // parentheses.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS)
            ShadowToast.getTextOfLatestToast()?.startsWith("定位失败(13)") == true
        })
    }
}
