/*
 * Checks the com.peltelin.location_service channel against Robolectric's shadows of
 * LocationManager, of the application's permissions and of the activity's permission requests.
 * setUp clears LocationService.initialized before each new DartSide. The tests then grant or deny
 * location permission, simulate a GPS fix or disabled providers, and assert the coded replies.
 * send is used where the reply waits on a step the test must take first, such as a fix or an
 * answer to the permission request.
 */
package com.peltelin.location_service

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import io.flutter.host.DartSide
import io.flutter.host.DartSide.Reply
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationServiceTest {
    private lateinit var dart: DartSide
    private val ch = "com.peltelin.location_service"

    @Before
    fun setUp() {
        // LocationService is a process-wide object: each test's program is a new process with a new application.
        LocationService.initialized = false
        dart = DartSide.start()
    }

    @After
    fun tearDown() = dart.finish()

    /**
     * Looked up on every use from the current DartSide's context, because dart is replaced for
     * each test.
     */
    private val locationManager get() = dart.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    @Test
    fun currentLocationIsTheFixTheDeviceReports() {
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        var reply: Reply? = null
        // send returns before the reply, which can come only after the simulated fix below.
        dart.send(ch, "getCurrentLocation") { reply = it }
        dart.idle()
        shadowOf(locationManager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 31.2304
            longitude = 121.4737
            time = System.currentTimeMillis()
        })
        dart.waitUntil { reply != null }
        // Coordinates come back as strings, and user_location puts longitude before latitude.
        assertEquals(Reply.Success(mapOf("user_lat" to "31.2304", "user_lng" to "121.4737", "user_location" to "121.4737,31.2304")), reply)
        // With only fine location granted, the background permission reads false.
        assertEquals(Reply.Success(mapOf("hasPermission" to true, "hasForegroundPermission" to true, "hasBackgroundPermission" to false)),
            dart.call(ch, "checkLocationPermission"))
    }

    @Test
    fun deniedPermissionAnswersAsCodedAndCanBeAskedAgain() {
        // With no permission granted, getCurrentLocation fails at once with NO_PERMISSION.
        assertEquals("NO_PERMISSION", (dart.call(ch, "getCurrentLocation") as Reply.Error).code)
        var reply: Reply? = null
        dart.send(ch, "requestLocationPermission") { reply = it }
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            shadowOf(dart.activity).lastRequestedPermission.requestedPermissions.toList())
        // A denial resolves the pending request with granted false, and a later request asks
        // again.
        dart.answerPermissionRequest(false)
        assertEquals(Reply.Success(mapOf("granted" to false)), reply)
        dart.send(ch, "requestLocationPermission") { reply = it }
        dart.answerPermissionRequest(true)
        assertEquals(Reply.Success(mapOf("granted" to true)), reply)
        // Once permission is granted, a request answers granted true within call.
        assertEquals(Reply.Success(mapOf("granted" to true)), dart.call(ch, "requestLocationPermission"))
    }

    @Test
    fun locationOffIsReportedBeforeAnyRequest() {
        shadowOf(dart.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // With both the GPS and network providers off, the service counts as disabled, and
        // getCurrentLocation answers SERVICE_DISABLED.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        assertEquals(Reply.Success(false), dart.call(ch, "isLocationServiceEnabled"))
        assertEquals("SERVICE_DISABLED", (dart.call(ch, "getCurrentLocation") as Reply.Error).code)
    }

    @Test
    fun twoPermissionRequestsBothGetTheAnswer() {
        var first: Reply? = null
        var second: Reply? = null
        dart.send(ch, "requestLocationPermission") { first = it }
        dart.send(ch, "requestLocationPermission") { second = it }
        // One answer must resolve both pending requests, not just the latest one.
        dart.answerPermissionRequest(true)
        assertEquals(Reply.Success(mapOf("granted" to true)), first)
        assertEquals(Reply.Success(mapOf("granted" to true)), second)
    }
}
