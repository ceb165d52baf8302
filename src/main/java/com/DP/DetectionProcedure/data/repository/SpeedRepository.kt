/*
 * Routes record queries and writes to SpeedRecordDao, passing Flow queries and suspend writes
 * straight through. getStatistics is the only method with logic: it combines several DAO
 * aggregates with one snapshot of all records, buckets average speeds, and rescales distances and
 * durations before building StatisticsData.
 */
package com.DP.DetectionProcedure.data.repository

import com.DP.DetectionProcedure.data.database.SpeedRecordDao
import com.DP.DetectionProcedure.data.model.SpeedRecord
import com.DP.DetectionProcedure.data.model.SpeedType
import com.DP.DetectionProcedure.data.model.StatisticsData
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class SpeedRepository(private val dao: SpeedRecordDao) {

    fun getAllRecords(): Flow<List<SpeedRecord>> = dao.getAllRecords()

    fun getRecordsByType(type: SpeedType): Flow<List<SpeedRecord>> =
        dao.getRecordsByType(type)

    suspend fun insertRecord(record: SpeedRecord): Long =
        dao.insert(record)

    suspend fun updateRecord(record: SpeedRecord) =
        dao.update(record)

    suspend fun deleteRecord(record: SpeedRecord) =
        dao.delete(record)

    suspend fun deleteAllRecords() =
        dao.deleteAll()

    suspend fun getRecordById(id: Long): SpeedRecord? =
        dao.getRecordById(id)

    /**
     * Null aggregates default to zero, except highestAltitude, which stays null in the result.
     */
    suspend fun getStatistics(): StatisticsData {
        val totalDistance = dao.getTotalDistance() ?: 0f
        val totalDuration = dao.getTotalDuration() ?: 0L
        val totalCount = dao.getRecordCount()
        val fastestSpeed = dao.getMaxSpeed() ?: 0f
        val longestDistance = dao.getMaxDistance() ?: 0f
        val longestDuration = dao.getMaxDuration() ?: 0L
        val highestAltitude = dao.getMaxAltitude()

        // All five buckets are seeded at zero, so each key exists for the !! increments below and
        // still appears in the result when its count is zero.
        val speedDistribution = mutableMapOf<String, Int>()
        speedDistribution["0-5"] = 0
        speedDistribution["5-10"] = 0
        speedDistribution["10-15"] = 0
        speedDistribution["15-20"] = 0
        speedDistribution["20+"] = 0

        // first takes a single emission of the all-records Flow as a snapshot rather than
        // collecting later updates.
        val records = dao.getAllRecords().first()
        records.forEach { record ->
            val avgSpeed = record.averageSpeed
            // Bounds are lower-inclusive: an average of 5 lands in 5-10, 19.9 in 15-20, and 20 or
            // more in 20+.
            when {
                avgSpeed < 5 -> speedDistribution["0-5"] = speedDistribution["0-5"]!! + 1
                avgSpeed < 10 -> speedDistribution["5-10"] = speedDistribution["5-10"]!! + 1
                avgSpeed < 15 -> speedDistribution["10-15"] = speedDistribution["10-15"]!! + 1
                avgSpeed < 20 -> speedDistribution["15-20"] = speedDistribution["15-20"]!! + 1
                else -> speedDistribution["20+"] = speedDistribution["20+"]!! + 1
            }
        }

        // Long division truncates: a total duration of 5,400,000 becomes 1, and a longest duration
        // of 119,999 becomes 1. Distances divide as floats, so 2500 becomes 2.5.
        return StatisticsData(
            totalDistance = totalDistance / 1000f,
            totalDuration = totalDuration / 3600000L,
            totalCount = totalCount,
            fastestSpeed = fastestSpeed,
            longestDistance = longestDistance / 1000f,
            longestDuration = longestDuration / 60000L,
            highestAltitude = highestAltitude,
            speedDistribution = speedDistribution
        )
    }

    fun getRecordsByDateRange(startDate: Long, endDate: Long): Flow<List<SpeedRecord>> =
        dao.getRecordsByDateRange(startDate, endDate)
}
