/*
 * Checks SpeedRepository's queries, updates and statistics against the app's database, and checks
 * PreferencesManager's stored speed unit. Each test drops the singletons first, so getDatabase
 * builds a new database with an empty table for the current application. The record helper, which
 * the UI tests also use, fills a SpeedRecord from a start time and a duration. Its end time is
 * start plus duration, and its max speed is twice the average.
 */
package com.DP.DetectionProcedure.data

import com.DP.DetectionProcedure.app
import com.DP.DetectionProcedure.data.database.SpeedDatabase
import com.DP.DetectionProcedure.data.model.SpeedRecord
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.data.preferences.PreferencesManager
import com.DP.DetectionProcedure.data.preferences.SpeedUnit
import com.DP.DetectionProcedure.data.repository.SpeedRepository
import com.DP.DetectionProcedure.resetSingletons
import java.util.Date
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * No id is passed, so callers copy in the id that insertRecord returns before comparing with
 * stored rows; currentSpeed is 0 in every record built here.
 */
fun record(type: SpeedType, start: Long, average: Float = 2f, distance: Float = 0f, duration: Long = 0L, altitude: Float? = null) =
    SpeedRecord(
        speedType = type, startTime = Date(start), endTime = Date(start + duration), currentSpeed = 0f,
        averageSpeed = average, maxSpeed = average * 2, totalDistance = distance, duration = duration, altitude = altitude
    )

@RunWith(RobolectricTestRunner::class)
class SpeedRepositoryTest {
    private lateinit var repository: SpeedRepository

    @Before fun setUp() {
        resetSingletons()
        repository = SpeedRepository(SpeedDatabase.getDatabase(app).speedRecordDao())
    }

    @Test fun recordsAreListedNewestFirstByTypeAndByInclusiveDateRange() = runBlocking {
        // Expected values take the returned id so they equal the stored rows; newest start first
        // puts cycling (2000) before running (1000).
        val running = record(SpeedType.RUNNING, 1000).copy(id = repository.insertRecord(record(SpeedType.RUNNING, 1000)))
        val cycling = record(SpeedType.CYCLING, 2000).copy(id = repository.insertRecord(record(SpeedType.CYCLING, 2000)))
        assertEquals(listOf(cycling, running), repository.getAllRecords().first())
        assertEquals(listOf(running), repository.getRecordsByType(SpeedType.RUNNING).first())
        // Both bounds are inclusive: 1000..2000 keeps both starts, while a lower bound of 1001
        // drops the running record that starts at 1000.
        assertEquals(listOf(cycling, running), repository.getRecordsByDateRange(1000, 2000).first())
        assertEquals(listOf(cycling), repository.getRecordsByDateRange(1001, 2000).first())
    }

    @Test fun updateDeleteAndDeleteAll() = runBlocking {
        val id = repository.insertRecord(record(SpeedType.WALKING, 1000))
        repository.insertRecord(record(SpeedType.DRIVING, 2000))
        // Same id with average 4, so the stored row takes the new average.
        repository.updateRecord(record(SpeedType.WALKING, 1000, average = 4f).copy(id = id))
        assertEquals(4f, repository.getRecordById(id)!!.averageSpeed)
        repository.deleteRecord(repository.getRecordById(id)!!)
        assertEquals(listOf(SpeedType.DRIVING), repository.getAllRecords().first().map { it.speedType })
        repository.deleteAllRecords()
        assertEquals(emptyList<SpeedRecord>(), repository.getAllRecords().first())
    }

    // With no rows the sums read zero, the highest altitude is null rather than 0, and all five
    // buckets hold 0.
    @Test fun statisticsOfAnEmptyTableAreZero() = runBlocking {
        val stats = repository.getStatistics()
        assertEquals(0, stats.totalCount)
        assertEquals(0f, stats.totalDistance)
        assertEquals(0L, stats.totalDuration)
        assertEquals(0f, stats.fastestSpeed)
        assertNull(stats.highestAltitude)
        assertEquals(listOf(0, 0, 0, 0, 0), stats.speedDistribution.values.toList())
    }

    @Test fun statisticsSumRecordsInKilometresWholeHoursAndMinutes() = runBlocking {
        repository.insertRecord(record(SpeedType.RUNNING, 1000, average = 5f, distance = 1500f, duration = 5_400_000, altitude = 120f))
        repository.insertRecord(record(SpeedType.CYCLING, 2000, average = 2f, distance = 2500f, duration = 90_000))
        // Worked numbers: 1500 + 2500 m = 4 km. 5,400,000 + 90,000 ms = 91.5 min, truncated to 1
        // hour. The fastest speed is the max speed 2 × 5 = 10. The longest duration is 5,400,000
        // ms = 90 min. Only the running record has an altitude, so the highest is 120.
        val stats = repository.getStatistics()
        assertEquals(2, stats.totalCount)
        assertEquals(4f, stats.totalDistance)
        assertEquals(1L, stats.totalDuration)
        assertEquals(10f, stats.fastestSpeed)
        assertEquals(2.5f, stats.longestDistance)
        assertEquals(90L, stats.longestDuration)
        assertEquals(120f, stats.highestAltitude)
        assertEquals(mapOf("0-5" to 1, "5-10" to 1, "10-15" to 0, "15-20" to 0, "20+" to 0), stats.speedDistribution)
    }

    @Test fun speedUnitIsKeptAndAnUnknownNameReadsAsMetresPerSecond() {
        PreferencesManager.getInstance(app).speedUnit = SpeedUnit.MILES_PER_HOUR
        // A fresh PreferencesManager reads the unit from storage, not from the instance that set
        // it.
        assertEquals(SpeedUnit.MILES_PER_HOUR, PreferencesManager(app).speedUnit)
        // commit writes synchronously, so the next manager sees the name this test treats as
        // unknown.
        app.getSharedPreferences("speed_detection_prefs", 0).edit().putString("speed_unit", "KNOTS").commit()
        assertEquals(SpeedUnit.METERS_PER_SECOND, PreferencesManager(app).speedUnit)
    }
}
