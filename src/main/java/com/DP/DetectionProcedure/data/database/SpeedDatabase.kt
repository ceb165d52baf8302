/*
 * Declares the Room database that holds the speed_records table and registers the converters for
 * its Date and SpeedType columns. getDatabase hands out one shared instance per process, and its
 * DAO serves every record query.
 */
package com.DP.DetectionProcedure.data.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.DP.DetectionProcedure.data.model.SpeedRecord

/**
 * 速度检测数据库
 */
@Database(
    entities = [SpeedRecord::class],
    version = 2,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class SpeedDatabase : RoomDatabase() {
    abstract fun speedRecordDao(): SpeedRecordDao
    
    companion object {
        @Volatile
        private var INSTANCE: SpeedDatabase? = null
        
        /**
         * Builds from the application context, so the shared instance never holds an Activity. The
         * unlocked volatile read is the fast path once the database exists.
         */
        fun getDatabase(context: Context): SpeedDatabase {
            return INSTANCE ?: synchronized(this) {
                // Checked again under the lock, so a thread that waited reuses the one built first.
                INSTANCE?.let { return it }
                val instance = Room.databaseBuilder(
                    context.applicationContext,
                    SpeedDatabase::class.java,
                    "speed_detection_database"
                )
                .fallbackToDestructiveMigration() // 版本升级时重建数据库
                .build()
                // Set before returning, so later callers skip the lock entirely.
                INSTANCE = instance
                instance
            }
        }
    }
}
