/*
 * Drives the records list and statistics screens over two rows stored before launch. The first is
 * a running record of 1500 m, 90 minutes and 120 m altitude. The second is a cycling record of
 * 2500 m and 90 seconds. setUp clears the singletons, fills the database and only then launches
 * MainActivity, so the list starts with those rows. The filter test also collects the view model's
 * records flow while saves and a delete happen.
 */
package com.DP.DetectionProcedure

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.DP.DetectionProcedure.data.database.SpeedDatabase
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.data.record
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordsTest {
    /**
     * An empty rule, since the activity is launched by launchMain after the rows are inserted, not
     * by the rule.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var activity: MainActivity

    @After fun tearDown() = closeApp()

    @Before fun setUp() {
        resetSingletons()
        val dao = SpeedDatabase.getDatabase(app).speedRecordDao()
        // Blocking, so both inserts finish before the activity starts and reads the table.
        runBlocking {
            dao.insert(record(SpeedType.RUNNING, 1000, average = 5f, distance = 1500f, duration = 5_400_000, altitude = 120f))
            dao.insert(record(SpeedType.CYCLING, 2000, average = 2f, distance = 2500f, duration = 90_000))
        }
        activity = launchMain()
        rule.onNodeWithText("同意并开始").performClick()
    }

    /** Waits until the list shows these numbers of rows per SpeedType, in declaration order. */
    private fun assertRows(vararg expected: Int) = rule.waitUntil(5000) {
        SpeedType.entries.map {
            // Only texts holding the display name followed by two spaces count, so a label with
            // the name alone is not taken for a row.
            rule.onAllNodesWithText("${it.displayName}  ", substring = true).fetchSemanticsNodes().size
        } == expected.toList()
    }

    @Test fun filterKeepsItsTypeThroughSaveAndDeleteThenClearAllEmptiesEverything() {
        rule.onNodeWithText("记录").performClick()
        // One count per SpeedType entry: the seeded running and cycling rows fill the first two.
        assertRows(1, 1, 0, 0, 0, 0)
        rule.onNodeWithText("跑步速度").performClick()
        assertRows(1, 0, 0, 0, 0, 0)

        // Every list the filtered screen is given, not only the last one, holds the filter's type.
        val viewModel = activity.speedViewModel()
        val shown = mutableSetOf<SpeedType>()
        // Unconfined runs the collector at once on each emission, so every list is recorded, not
        // only the latest.
        val watch = CoroutineScope(Dispatchers.Unconfined).launch {
            viewModel.records.collect { list -> shown += list.map { it.speedType } }
        }
        // Saves of two types, the way the home screen's stop saves one, then a delete.
        viewModel.run { startDetection(SpeedType.WALKING); stopDetection() }
        assertRows(1, 0, 0, 0, 0, 0)
        viewModel.run { startDetection(SpeedType.RUNNING); stopDetection() }
        assertRows(2, 0, 0, 0, 0, 0)
        // Deletes the first of the two running rows shown.
        rule.onAllNodesWithContentDescription("删除")[0].performClick()
        assertRows(1, 0, 0, 0, 0, 0)
        watch.cancel()
        assertEquals(setOf(SpeedType.RUNNING), shown)

        rule.onNodeWithText("全部").performClick()
        // The walking record saved earlier now shows as the fourth count.
        assertRows(1, 1, 0, 1, 0, 0)
        rule.onNodeWithText("清空").performClick()
        assertRows(0, 0, 0, 0, 0, 0)
        rule.onNodeWithText("暂无记录").assertIsDisplayed()

        rule.onNodeWithContentDescription("返回").performClick()
        rule.onNodeWithText("统计").performClick()
        // The statistics are reloaded after the delete, a moment after the list empties.
        rule.waitUntil(3000) { rule.onAllNodesWithText("记录数: 0").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("总距离: 0.00 公里").assertIsDisplayed()
        rule.onNodeWithText("最高海拔: -").assertIsDisplayed()
    }

    @Test fun statisticsShowTheSavedRecords() {
        rule.onNodeWithText("统计").performClick()
        rule.waitUntil(3000) { rule.onAllNodesWithText("记录数: 2").fetchSemanticsNodes().isNotEmpty() }
        // Worked from the seed: 1500 + 2500 m is 4.00 km. 5,490,000 ms is 91.5 minutes, shown as 1
        // whole hour. The fastest speed is twice the average of 5. 5,400,000 ms is the longest
        // duration, at 90 minutes.
        for (text in listOf("总距离: 4.00 公里", "总时长: 1 小时", "最快速度: 10.0 m/s", "最长距离: 2.50 公里",
                "最长时长: 90 分钟", "最高海拔: 120.0 米", "0-5: 1 条", "5-10: 1 条", "20+: 0 条")) {
            rule.onNodeWithText(text).assertExists()
        }
    }
}
