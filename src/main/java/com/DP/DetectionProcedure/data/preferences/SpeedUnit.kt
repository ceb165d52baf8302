/*
 * Lists the supported speed units with a display name and symbol, and converts speeds between
 * meters per second and each unit using fixed factors.
 */
package com.DP.DetectionProcedure.data.preferences

enum class SpeedUnit(
    val displayName: String,
    val symbol: String
) {
    METERS_PER_SECOND("米/秒", "m/s"),
    KILOMETERS_PER_HOUR("公里/小时", "km/h"),
    MILES_PER_HOUR("英里/小时", "mph");

    /**
     * Converts from m/s; for example, 10 m/s becomes 36 km/h or 22.37 mph.
     */
    fun convert(speedMps: Float): Float {
        return when (this) {
            METERS_PER_SECOND -> speedMps
            KILOMETERS_PER_HOUR -> speedMps * 3.6f
            MILES_PER_HOUR -> speedMps * 2.237f
        }
    }

    fun convertToMps(speed: Float): Float {
        return when (this) {
            METERS_PER_SECOND -> speed
            KILOMETERS_PER_HOUR -> speed / 3.6f
            MILES_PER_HOUR -> speed / 2.237f
        }
    }

    companion object {
        /**
         * A name that matches no entry falls back to meters per second.
         */
        fun fromDisplayName(name: String): SpeedUnit {
            return entries.find { it.displayName == name } ?: METERS_PER_SECOND
        }
    }
}
