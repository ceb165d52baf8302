/*
 * Keeps the chosen speed unit and the privacy-policy agreement flag in a private SharedPreferences
 * file, behind a process-wide singleton. Each property reads from prefs on every get and writes
 * with apply on every set.
 */
package com.DP.DetectionProcedure.data.preferences

import android.content.Context
import android.content.SharedPreferences

class PreferencesManager(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "speed_detection_prefs"
        private const val KEY_SPEED_UNIT = "speed_unit"
        private const val KEY_PRIVACY_POLICY_AGREED = "privacy_policy_agreed"

        @Volatile
        private var instance: PreferencesManager? = null

        fun getInstance(context: Context): PreferencesManager {
            // Double-checked locking: the volatile field is read without a lock, and only a miss
            // enters synchronized and re-checks, so concurrent first calls create just one
            // instance.
            return instance ?: synchronized(this) {
                instance ?: PreferencesManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    var speedUnit: SpeedUnit
        get() {
            val name = prefs.getString(KEY_SPEED_UNIT, SpeedUnit.METERS_PER_SECOND.name)
                ?: SpeedUnit.METERS_PER_SECOND.name
            // A stored name that matches no enum constant makes valueOf throw, which falls back to
            // meters per second.
            return try {
                SpeedUnit.valueOf(name)
            } catch (e: Exception) {
                SpeedUnit.METERS_PER_SECOND
            }
        }
        set(value) {
            prefs.edit().putString(KEY_SPEED_UNIT, value.name).apply()
        }

    var isPrivacyPolicyAgreed: Boolean
        get() = prefs.getBoolean(KEY_PRIVACY_POLICY_AGREED, false)
        set(value) {
            prefs.edit().putBoolean(KEY_PRIVACY_POLICY_AGREED, value).apply()
        }
}
