/*
 * Defines the Room queries on speed_records. Inserts, updates and deletes run as suspend calls.
 * List queries return Flows that emit again whenever the table changes, and the aggregate queries
 * give totals and maxima across all records.
 */
package com.DP.DetectionProcedure.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.DP.DetectionProcedure.data.model.SpeedRecord
import com.DP.DetectionProcedure.data.model.SpeedType
import kotlinx.coroutines.flow.Flow

/**
 * 速度记录数据访问对象
 */
@Dao
interface SpeedRecordDao {
    
    /**
     * Returns the row id that Room generated for the record.
     */
    @Insert
    suspend fun insert(record: SpeedRecord): Long
    
    @Delete
    suspend fun delete(record: SpeedRecord)
    
    /**
     * Newest first by startTime, which the converter stores as epoch milliseconds.
     */
    @Query("SELECT * FROM speed_records ORDER BY startTime DESC")
    fun getAllRecords(): Flow<List<SpeedRecord>>
    
    @Query("SELECT * FROM speed_records WHERE id = :id")
    suspend fun getRecordById(id: Long): SpeedRecord?
    
    @Query("SELECT * FROM speed_records WHERE speedType = :type ORDER BY startTime DESC")
    fun getRecordsByType(type: SpeedType): Flow<List<SpeedRecord>>
    
    /**
     * startDate and endDate are epoch milliseconds, the same form as the stored startTime. BETWEEN
     * includes both ends, so a range of 1000 to 2000 keeps a record that started at 2000.
     */
    @Query("SELECT * FROM speed_records WHERE startTime BETWEEN :startDate AND :endDate ORDER BY startTime DESC")
    fun getRecordsByDateRange(startDate: Long, endDate: Long): Flow<List<SpeedRecord>>
    
    /**
     * SQL MAX and SUM return null on an empty table, hence the nullable results; COUNT returns 0
     * instead.
     */
    @Query("SELECT MAX(maxSpeed) FROM speed_records")
    suspend fun getMaxSpeed(): Float?
    
    @Query("SELECT SUM(totalDistance) FROM speed_records")
    suspend fun getTotalDistance(): Float?
    
    @Query("SELECT SUM(duration) FROM speed_records")
    suspend fun getTotalDuration(): Long?
    
    @Query("SELECT MAX(totalDistance) FROM speed_records")
    suspend fun getMaxDistance(): Float?
    
    @Query("SELECT MAX(duration) FROM speed_records")
    suspend fun getMaxDuration(): Long?
    
    @Query("SELECT MAX(altitude) FROM speed_records WHERE altitude IS NOT NULL")
    suspend fun getMaxAltitude(): Float?
    
    @Query("SELECT COUNT(*) FROM speed_records")
    suspend fun getRecordCount(): Int
    
    @Query("DELETE FROM speed_records")
    suspend fun deleteAll()
    
    @Update
    suspend fun update(record: SpeedRecord)
}
