/*
 * Checks that DevicePref.qid reads "DEFAULT_QID" on fresh preferences, and that a new qid and udi
 * still hold after initPref runs again and are stored under the keys qid and udi in
 * "selviria_device".
 */
package selviria.device

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceUtilsTest {
    @Test
    fun defaultQidStandsUntilNewIdsAreKeptInThePreferences() {
        val context: Context = RuntimeEnvironment.getApplication()
        DeviceUtils.initPref(context)
        assertEquals("DEFAULT_QID", DevicePref.qid)

        DeviceUtils.updateQID("qid-42")
        DeviceUtils.updateUDI("udi-7")

        // Calling initPref a second time shows that the new values outlast a re-initialisation.
        DeviceUtils.initPref(context)
        assertEquals("qid-42", DevicePref.qid)
        assertEquals("udi-7", DevicePref.udi)
        val stored = context.getSharedPreferences("selviria_device", Context.MODE_PRIVATE)
        assertEquals("qid-42", stored.getString("qid", null))
        assertEquals("udi-7", stored.getString("udi", null))
    }
}
