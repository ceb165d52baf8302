/*
 * Lets Room store Date fields as epoch-millisecond Long columns and SpeedType values as their
 * constant names, converting both ways on every read and write.
 */
package com.DP.DetectionProcedure.data.database

import androidx.room.TypeConverter
import com.DP.DetectionProcedure.data.model.SpeedType
import java.util.Date

/**
 * Room数据库类型转换器
 */
class Converters {
    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }
    
    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }
    
    @TypeConverter
    fun fromSpeedType(value: SpeedType): String {
        return value.name
    }
    
    @TypeConverter
    fun toSpeedType(value: String): SpeedType {
        // Throws IllegalArgumentException when a stored name matches no constant.
        return SpeedType.valueOf(value)
    }
}
