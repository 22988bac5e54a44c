/*
 * Checks AdLog. Nothing is logged while the switch is off, and the tag defaults to the calling
 * class. A one-time tag applies to the next call, and a message given no arguments is kept as
 * written.
 */
package ad.utils

import ad.AdConfig2
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdLogTest {
    @After
    fun logOff() {
        // The switch is global, so it is turned off after each test.
        AdConfig2.logEnabled = false
    }

    @Test
    fun logsUnderTheCallersClassOrAOneTimeTagOnlyWhileEnabled() {
        ShadowLog.clear()
        AdLog.tag("Quiet").info("while off")
        assertTrue(ShadowLog.getLogs().isEmpty())

        AdConfig2.logEnabled = true
        // The Quiet tag set while logging was off is used by this call rather than dropped.
        AdLog.info("the Quiet tag waited for this call")
        AdLog.error("from %s", "caller")
        AdLog.debug("100% kept")
        AdLog.tag("Manual").errorThrowable(IllegalStateException("boom"))

        // Filtering by tag ignores log lines from other sources.
        val logs = ShadowLog.getLogs().filter { it.tag in setOf("Quiet", "AdLogTest", "Manual") }
        assertEquals(listOf("Quiet", "AdLogTest", "AdLogTest", "Manual"), logs.map { it.tag })
        assertTrue(logs[1].msg.endsWith(", from caller"))
        assertTrue(logs[2].msg.endsWith(", 100% kept"))
        assertTrue(logs[3].msg.contains("IllegalStateException: boom"))
    }
}
