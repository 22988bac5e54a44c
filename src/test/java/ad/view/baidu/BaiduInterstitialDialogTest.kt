/*
 * Tests the Baidu interstitial dialog under Robolectric. show() builds an activity, wraps a
 * filled-in ad with the given picture size and URL, shows the dialog and runs the main looper so
 * the posted work is done before anything is read. The first test serves an 8 by 4 PNG from a
 * local MockWebServer and checks the texts, the picture's layout size, the loaded bitmap, and that
 * the callback reports exposure, click and close in that order. The second test checks that a zero
 * picture size gives a square picture.
 */
package ad.view.baidu

import ad.TestLibrary
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.android.sdk.lib.common.util.ScreenUtils
import com.baidu.mobads.sdk.api.PlainNativeResponse
import java.io.ByteArrayOutputStream
import kotlin.math.roundToInt
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import selviria.ad.R

@RunWith(RobolectricTestRunner::class)
class BaiduInterstitialDialogTest {
    /**
     * The callback adds to this list in the order events happen. JUnit makes a new instance for
     * each test, so each test starts with an empty list.
     */
    private val events = mutableListOf<String>()

    private fun show(picWidth: Int, picHeight: Int, imageUrl: String): BaiduInterstitialDialog {
        TestLibrary.start()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val ad = PlainNativeResponse("A title", "A description", imageUrl, "", "", picWidth, picHeight)
        val dialog = BaiduInterstitialDialog(activity, ad, object : BaiduInterstitialDialog.InterstitialCallback {
            override fun onClose() { events += "close" }
            override fun onClick(view: View) { events += "click" }
            override fun onExposed(container: ViewGroup) { events += "exposed" }
        })
        dialog.show()
        // This runs the work that show() queued, so views and events are ready before the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle()
        return dialog
    }

    /**
     * This is the expected picture width: the screen width less 20 dp in pixels, rounded. For
     * example, a 480 px screen at density 1.5 gives 480 − 30 = 450.
     */
    private val imageWidth = (ScreenUtils.getScreenWidth() - ScreenUtils.dp2px(20f)).roundToInt()

    @Test
    fun showsTheAdAndTellsOfExposureClickAndClose() {
        val pictures = MockWebServer()
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        // Only one response is queued, so only the first request gets the picture.
        pictures.enqueue(MockResponse().setBody(Buffer().write(png.toByteArray())))
        // The declared size of 1280 by 720 differs from the served 8 by 4 PNG. The height check
        // therefore shows that the layout follows the ad's declared size and not the downloaded
        // bitmap.
        val dialog = show(1280, 720, pictures.url("/ad.png").toString())

        assertEquals("A title", dialog.findViewById<TextView>(R.id.baidu_title).text)
        assertEquals("A description", dialog.findViewById<TextView>(R.id.baidu_desc).text)
        val picture = dialog.findViewById<ImageView>(R.id.baidu_large_img)
        assertEquals(imageWidth, picture.layoutParams.width)
        // The height keeps the declared ratio. A width of 450 gives 450 / 1280 × 720 = 253.125,
        // which rounds to 253.
        assertEquals((imageWidth / 1280f * 720).roundToInt(), picture.layoutParams.height)
        // This passes only once the image view holds a bitmap 8 pixels wide, the width of the PNG
        // served above.
        TestLibrary.awaitTrue("the picture") { (picture.drawable as? BitmapDrawable)?.bitmap?.width == 8 }
        pictures.shutdown()

        picture.performClick()
        // A back press must leave the dialog showing and add no close event.
        dialog.onBackPressed()
        assertTrue(dialog.isShowing)
        // The dislike icon is the way the test closes the dialog. The idle call lets the dismissal
        // finish before isShowing is read.
        dialog.findViewById<View>(R.id.baidu_dislike_icon_img).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(dialog.isShowing)
        // The whole list is compared, so a missing, extra or repeated event, or a different order,
        // fails the test.
        assertEquals(listOf("exposed", "click", "close"), events)
    }

    @Test
    fun aPictureOfUnknownSizeIsShownSquare() {
        // The picture size is zero by zero and the URL is empty, so only the fallback size is
        // checked here.
        val picture = show(0, 0, "").findViewById<ImageView>(R.id.baidu_large_img)
        assertEquals(imageWidth to imageWidth, picture.layoutParams.width to picture.layoutParams.height)
    }
}
