/*
 * Holds the totals, maxima and average-speed bucket counts that SpeedRepository.getStatistics
 * assembles from stored records.
 */
package com.DP.DetectionProcedure.data.model

data class StatisticsData(
    val totalDistance: Float,
    val totalDuration: Long,
    val totalCount: Int,
    val fastestSpeed: Float,
    val longestDistance: Float,
    val longestDuration: Long,
    val highestAltitude: Float?,
    val speedDistribution: Map<String, Int>
)
