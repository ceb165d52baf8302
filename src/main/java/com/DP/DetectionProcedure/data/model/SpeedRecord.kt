package com.DP.DetectionProcedure.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

/**
 * 速度记录实体类
 */
@Entity(tableName = "speed_records")
data class SpeedRecord(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val speedType: SpeedType,
    val startTime: Date,
    val endTime: Date?,
    val currentSpeed: Float,
    val averageSpeed: Float,
    val maxSpeed: Float,
    val totalDistance: Float,
    val duration: Long,
    val altitude: Float? = null,
    val pace: String? = null,
    val steps: Int? = null,
    val cadence: Int? = null,
    val calories: Int? = null,
    val speedCurve: String? = null
)
