package com.DP.DetectionProcedure

import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.DP.DetectionProcedure.data.database.SpeedDatabase
import com.DP.DetectionProcedure.data.preferences.PreferencesManager
import com.DP.DetectionProcedure.ui.viewmodel.SpeedViewModel
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * Robolectric keeps static fields between tests while it gives each test a new application, so
 * the app's singletons are dropped before each test, as if the app started afresh.
 */
fun resetSingletons() {
    for ((type, name) in listOf(SpeedDatabase::class.java to "INSTANCE", PreferencesManager::class.java to "instance")) {
        val field = type.getDeclaredField(name).apply { isAccessible = true }
        (field.get(null) as? SpeedDatabase)?.close()
        field.set(null, null)
    }
}

val app: Application get() = ApplicationProvider.getApplicationContext()

private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

fun launchMain(): MainActivity {
    var activity: MainActivity? = null
    scenarios += ActivityScenario.launch(MainActivity::class.java).onActivity { activity = it }
    return activity!!
}

/** Destroys the launched activities, so the AMap clients stop as they do when the app closes. */
fun closeApp() {
    scenarios.forEach { it.close() }
    scenarios.clear()
}

fun MainActivity.speedViewModel() = ViewModelProvider(this)[SpeedViewModel::class.java]

/** Answers the system's location permission request as the user would. */
fun MainActivity.answerPermission(grant: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    if (grant) FakeGps.grantAndEnable()
    @Suppress("DEPRECATION")
    onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { if (grant) 0 else -1 })
}

/** Idles the main looper, 10 ms at a time, until [done] holds or [millis] of wall time pass. */
fun idleUntil(millis: Long = 3000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + millis
    while (System.currentTimeMillis() < end) {
        ShadowLooper.idleMainLooper()
        if (done()) return true
        Thread.sleep(10)
    }
    return false
}

/** The device's GPS as the AMap SDK sees it under Robolectric. */
object FakeGps {
    private val locationManager get() = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    fun enable() {
        shadowOf(locationManager).setLocationEnabled(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    fun grantAndEnable() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        enable()
    }

    /**
     * One fix a second later than the last, once the SDK listens to the GPS (some fake seconds
     * after it starts); [delivered] tells when the app has taken it.
     */
    fun fix(latitude: Double, longitude: Double, speed: Float, altitude: Double, delivered: () -> Boolean): Boolean {
        idleUntil {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            shadowOf(locationManager).getLocationRequests(LocationManager.GPS_PROVIDER).isNotEmpty()
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            this.speed = speed
            this.altitude = altitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        return idleUntil(done = delivered)
    }
}
