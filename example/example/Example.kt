/*
 * Runs the library the way a host app would, on a simulated Android device. It starts a local
 * look-up and report server, initialises the library and sets the report address. Then it
 * registers an ad network for the banner type, preloads one slot and takes its cached ad. Last, it
 * starts the location look-ups and prints the city names and every report the server received.
 */
package example

import ad.AdConfig2
import ad.AdViewFactory
import ad.data.AdConfig
import ad.preload.BaseAdProducer
import ad.preload.PreloadAdCachePool
import ad.repository.AdConfigManager
import ad.utils.LocationStrategy
import lookup.LookupServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/** A host app's part: it gives the library its context, turns logging on and uses the library. */
@RunWith(RobolectricTestRunner::class)
class Example {
    /** The host's ad network: its ads load at once. */
    class NetworkProducer : BaseAdProducer() {
        /**
         * The base call runs first and sizes the producer, so the ad text below can read width and
         * height. The ad is then reported loaded at once, so it is cached before preload returns.
         */
        override fun startPreload(contentObj: AdConfig) {
            super.startPreload(contentObj)
            onAdLoaded("banner ad ${width.toInt()}x${height.toInt()} dp")
        }
    }

    @Test
    fun run() {
        val services = LookupServer(mapOf("127.0.0.1" to "Beijing"), mapOf("Shanghai" to (31.23 to 121.47))).start()
        val app = RuntimeEnvironment.getApplication()
        AdViewFactory.init(app)
        AdConfig2.logEnabled = true
        ShadowLog.stream = System.out // the device's log
        AdConfigManager.reportURL = services.reportURL

        PreloadAdCachePool.registerProducer("banner") { NetworkProducer() }
        PreloadAdCachePool.preload(AdConfig("home-banner", "banner", width = 640, height = 0))
        println("cached ad: " + PreloadAdCachePool.takeCache("home-banner"))

        LocationStrategy.startLocation(app)
        // Gives the background look-ups time to finish before their results are printed.
        Thread.sleep(1000)
        println("cities: " + LocationStrategy.getCityNames())
        services.reports.forEach { println("report: $it") }
        services.stop()
    }
}
