/*
 * Tests the preload cache pool with a producer that loads, fails or stays silent. The tests check
 * ad sizing, caching, retries, reports and the screen-on reload. The pool and its factories are
 * singletons, so each test registers its own type names. Each factory adds every producer it makes
 * to this instance's produced list.
 */
package ad.preload

import ad.TestLibrary
import ad.data.AdConfig
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreloadTest {
    /** An ad network's producer: it loads, fails or stays silent each time it is started. */
    class TestProducer(private val result: String) : BaseAdProducer() {
        /**
         * Counts how many times startPreload ran on this producer.
         */
        var starts = 0

        override fun startPreload(contentObj: AdConfig) {
            super.startPreload(contentObj)
            starts++
            when (result) {
                "load" -> onAdLoaded("ad of ${contentObj.posid}")
                "fail" -> onLoadFailed(3, "no fill")
            }
        }
    }

    /**
     * JUnit makes a new test instance for each test, so this list holds only the current test's
     * producers.
     */
    private val produced = mutableListOf<TestProducer>()

    private fun register(adtype: String, result: String) =
        PreloadAdCachePool.registerProducer(adtype) { TestProducer(result).also { produced += it } }

    @Test
    fun preloadSizesTheAdReportsAndCachesIt() {
        TestLibrary.start()
        register("banner", "load")

        PreloadAdCachePool.preload(AdConfig("p1", "banner", preload = 5, width = 500, height = 0))
        // The base startPreload sets the size: width 500 with height 0 becomes 500 by 260.
        assertEquals(500f to 260f, produced[0].width to produced[0].height)
        assertEquals("ad of p1", PreloadAdCachePool.takeCache("p1"))
        // takeCache removes the ad, so a second take finds nothing.
        assertNull(PreloadAdCachePool.takeCache("p1"))
        // The pre_apply report carries cacheNum 3, although the config asks for 5 preloads.
        TestLibrary.awaitReports(1) { it["event"] == "pre_apply" && it["posid"] == "p1" && it["cacheNum"] == "3" }
        TestLibrary.awaitReports(1) { it["event"] == "pre_success" && it["posid"] == "p1" }

        // the loaded producer can't be reused: a new one sizes the unknown width 450 as dp_468
        PreloadAdCachePool.preload(AdConfig("p1", "banner", width = 450, height = 640))
        assertEquals(2, produced.size)
        assertEquals(468f to 640f, produced[1].width to produced[1].height)
    }

    @Test
    fun failureRetriesWhilePreapplyLasts() {
        TestLibrary.start()
        register("failing", "fail")
        val config = AdConfig("p2", "failing", preapply = 2)

        PreloadAdCachePool.preload(config)

        assertEquals(1, produced.size)
        // preapply 2 allows two retries after the first failure, which makes three starts.
        // preapply is counted down to 0 on the config object itself.
        assertEquals(3, produced[0].starts)
        assertEquals(0, config.preapply)
        TestLibrary.awaitReports(3) { it["event"] == "pre_fail" && it["posid"] == "p2" && it["errorMessage"] == "no fill" }
        assertNull(PreloadAdCachePool.takeCache("p2"))
    }

    @Test
    fun onlyAnAdThatDidNotLoadReportsATimeout() {
        TestLibrary.start()
        register("silent", "none")
        register("quick", "load")

        PreloadAdCachePool.preload(AdConfig("p3", "silent"))
        PreloadAdCachePool.preload(AdConfig("p4", "quick"))

        TestLibrary.awaitReports(1) { it["event"] == "pre_timeout" && it["posid"] == "p3" }
        // Gives a timeout report for p4, if one were sent, time to arrive after p3's.
        Thread.sleep(500)
        assertEquals(0, TestLibrary.server.reports.count { it["event"] == "pre_timeout" && it["posid"] == "p4" })
    }

    @Test
    fun screenOnPreloadsAgainEachConfigWhoseCacheIsEmpty() {
        val app = TestLibrary.start()
        register("splash", "load")
        PreloadAdCachePool.preload(AdConfig("p5", "splash"))
        PreloadAdCachePool.preload(AdConfig("p6", "splash"))
        PreloadAdCachePool.takeCache("p5")

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        shadowOf(Looper.getMainLooper()).idle()

        // After the take only p5 lacks an ad, so screen-on makes one more producer, and only for
        // p5.
        assertEquals(listOf("p5", "p6", "p5"), produced.map { it.posid })
        assertEquals("ad of p5", PreloadAdCachePool.takeCache("p5"))
    }
}
