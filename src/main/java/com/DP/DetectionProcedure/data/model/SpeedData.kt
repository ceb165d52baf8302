package com.DP.DetectionProcedure.data.model

/**
 * 速度数据类
 */
data class SpeedData(
    val currentSpeed: Float = 0f,
    val averageSpeed: Float = 0f,
    val maxSpeed: Float = 0f,
    val totalDistance: Float = 0f,
    val duration: Long = 0L,
    val altitude: Float? = null, // 海拔高度
    val speedHistory: List<Float> = emptyList() // 速度历史记录
)
