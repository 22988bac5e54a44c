/*
 * Tests location look-ups with simulated GPS and network providers, a Geocoder shadow that names
 * every point Hangzhou, and the shared look-up server. A fix is saved and then named by the
 * geocoder, by the server's city table and by two IP look-ups. A fix under ten metres from the
 * saved one is skipped. Without permission, only the IP look-ups run.
 */
package ad.utils

import ad.TestLibrary
import android.Manifest
import android.app.Application
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import java.util.Locale
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

/** The system Geocoder of the test device: every point lies in Hangzhou. It notes the threads it is called on. */
@Implements(Geocoder::class)
class HangzhouGeocoder {
    /**
     * Replaces Geocoder.getFromLocation in tests that list this shadow. Each call records whether
     * it ran on the main looper.
     */
    @Implementation
    fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> {
        onMainThread.add(Looper.myLooper() == Looper.getMainLooper())
        return listOf(Address(Locale.CHINA).apply { locality = "Hangzhou" })
    }

    companion object {
        /**
         * A concurrent queue, since calls come from background threads. It is static and shared
         * across tests, so a test clears it first.
         */
        val onMainThread = java.util.concurrent.ConcurrentLinkedQueue<Boolean>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HangzhouGeocoder::class])
class LocationStrategyTest {
    private lateinit var app: Application
    private lateinit var locations: ShadowLocationManager

    @Before
    fun start() {
        app = TestLibrary.start()
        TestLibrary.server // its proxy settings are in place before the first look-up
        locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    }

    private fun fix(latitude: Double, longitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        this.longitude = longitude
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    private fun startWithPermission() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        LocationStrategy.startLocation(app)
        // Listeners may be registered after startLocation returns, so the test waits until both
        // are in place.
        TestLibrary.awaitTrue("both providers listened to") { locations.locationUpdateListeners.size == 2 }
    }

    @Test
    fun aNewFixIsSavedAndNamedByEveryLookUp() {
        startWithPermission()

        locations.simulateLocation(fix(31.2, 121.5))
        shadowOf(Looper.getMainLooper()).idle()

        // Hangzhou comes from the geocoder. Shanghai comes from the server, whose Shanghai entry
        // at 31.23, 121.47 lies next to this fix. Beijing comes from each of the two IP look-ups.
        TestLibrary.awaitTrue("four city names") { LocationStrategy.getCityNames() == "Hangzhou,Shanghai,Beijing,Beijing" }
        val saved = LocationStrategy.getSavedLocation()!!
        assertEquals(31.2 to 121.5, saved.latitude to saved.longitude)
        assertTrue(locations.locationUpdateListeners.isEmpty()) // an accurate GPS fix ends the updates
    }

    @Test
    fun theGeocoderRunsOffTheMainThread() {
        startWithPermission()
        HangzhouGeocoder.onMainThread.clear()

        locations.simulateLocation(fix(30.3, 120.2))
        shadowOf(Looper.getMainLooper()).idle()

        TestLibrary.awaitTrue("the geocoder called") { HangzhouGeocoder.onMainThread.isNotEmpty() }
        // Every recorded call must have come from a thread other than the main one.
        assertFalse(HangzhouGeocoder.onMainThread.contains(true))
    }

    @Test
    fun aFixUnderTenMetresFromTheLastIsNotGeocodedAgain() {
        // Simulated before start, so it is the provider's last known location.
        locations.simulateLocation(fix(23.1, 113.3)) // the last known fix, geocoded at the start
        startWithPermission()

        // 0.00004 degrees of latitude is about 4.4 metres, under ten, so the saved fix stays at
        // 23.1.
        locations.simulateLocation(fix(23.10004, 113.3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(23.1, LocationStrategy.getSavedLocation()!!.latitude, 0.0)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // updates come a second apart at most
        // This fix is 0.1 degrees, about 11 km, from the saved one, so it replaces it.
        locations.simulateLocation(fix(23.2, 113.3))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(23.2, LocationStrategy.getSavedLocation()!!.latitude, 0.0)
    }

    @Test
    fun withoutPermissionOnlyTheIpLookUpsRun() {
        // No permission was granted here, so no provider is listened to.
        LocationStrategy.startLocation(app)

        // ends with: a geocoder answer of an earlier test may still arrive
        TestLibrary.awaitTrue("the IP cities") { LocationStrategy.getCityNames().endsWith("Beijing,Beijing") }
        assertTrue(locations.locationUpdateListeners.isEmpty())
        assertEquals(null, LocationStrategy.getSavedLocation())
    }

    @Test
    fun bodiesThatAreNotJsonSaveNothing() {
        val garbled = MockWebServer()
        // Two bodies that are not JSON, one for each server look-up.
        repeat(2) { garbled.enqueue(MockResponse().setBody("cname: Wuhan")) }
        val port = System.getProperty("http.proxyPort")
        // The look-ups go through the HTTP proxy at http.proxyPort, so pointing it at the mock
        // server sends both there. The finally block restores it for later tests.
        System.setProperty("http.proxyPort", "${garbled.port}")
        try {
            LocationStrategy.startLocation(app)
            // takeRequest blocks until each look-up has been sent.
            garbled.takeRequest()
            garbled.takeRequest()
            // Gives the bodies time to be parsed before the check that nothing was saved.
            Thread.sleep(300)
            assertFalse(LocationStrategy.getCityNames().contains("Wuhan"))
        } finally {
            System.setProperty("http.proxyPort", port)
            garbled.shutdown()
        }
    }
}
