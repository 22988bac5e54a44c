/*
 * Sets the library up for each test and lets tests wait for work done on other threads or on the
 * main looper. start points reports at the shared look-up server and initialises the library. The
 * await methods poll until a condition holds.
 */
package ad

import ad.repository.AdConfigManager
import android.app.Application
import android.os.Looper
import lookup.LookupServer
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host app's part in the tests: the library gets the test's application and reports to the
 * stubs/ replacement, which also answers the city look-ups.
 */
object TestLibrary {
    /**
     * Created and started on first use, then shared by every test in the same run.
     */
    val server: LookupServer by lazy {
        LookupServer(
            ipCities = mapOf("127.0.0.1" to "Beijing"),
            cityLocations = mapOf("Shanghai" to (31.23 to 121.47), "Guangzhou" to (23.13 to 113.26)),
        ).start()
    }

    fun start(): Application {
        AdConfigManager.reportURL = server.reportURL
        AdViewFactory.init(RuntimeEnvironment.getApplication())
        return RuntimeEnvironment.getApplication()
    }

    /** Waits until [count] report events match, and returns those. */
    fun awaitReports(count: Int, match: (Map<String, String>) -> Boolean): List<Map<String, String>> {
        awaitTrue("$count reports") { server.reports.count(match) >= count }
        // Returns all matching reports, which can be more than count.
        return server.reports.filter(match)
    }

    /** Runs the main looper until [condition] holds, for five seconds at most. */
    fun awaitTrue(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
            Thread.sleep(20)
            // Idling the main looper between checks runs the work posted there, such as broadcast
            // receivers.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }
}
