/*
 * Tests how an ad click is handled. A plain link opens the in-app browser, and an installed app is
 * woken by its deep link. A missing app is downloaded through the shadow DownloadManager, retried
 * on failure and installed. Downloads are driven by setting a request's status and sending the
 * download-complete broadcast. The main looper is then idled so the receivers run.
 */
package ad.utils

import ad.TestLibrary
import ad.browser.AdBrowserActivity
import ad.browser.AdBrowserActivityOutApp
import android.app.Application
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Empty classes passed as the clicked ad's class. Only ZKRewardVideoActivity also leads to
 * zhike_video reports.
 */
class LinkAd
class ZKRewardVideoActivity

@RunWith(RobolectricTestRunner::class)
class DownloadEntranceTest {
    private lateinit var app: Application
    private lateinit var downloadManager: DownloadManager
    private val entrance = DownloadEntrance()

    @Before
    fun start() {
        app = TestLibrary.start()
        downloadManager = app.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
    }

    private fun click(clazz: kotlin.reflect.KClass<*>, url: String, ssp: String, tag: String? = null) =
        entrance.handleAdClick(app, clazz, url, "splash", ssp, 9, tag)

    private fun latestDownload() =
        shadowOf((0L..1000L).reversed().firstNotNullOf { shadowOf(downloadManager).getRequest(it) })

    /** Marks the latest download with [status] and sends the download-complete broadcast. */
    private fun finishLatestDownload(status: Int) {
        latestDownload().status = status
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun aPlainLinkOpensTheBrowser() {
        click(LinkAd::class, "https://ad.test/page?id=1", "ssp-page")
        val opened = shadowOf(app).nextStartedActivity
        // A click with no tag opens AdBrowserActivity, which loads the clicked url. The new_task
        // tag picks AdBrowserActivityOutApp instead.
        assertEquals(AdBrowserActivity::class.java.name, opened.component!!.className)
        val browser = Robolectric.buildActivity(AdBrowserActivity::class.java, opened).setup().get()
        assertEquals("https://ad.test/page?id=1", shadowOf(browser.webView).lastLoadedUrl)

        click(LinkAd::class, "https://ad.test/page?id=2", "ssp-page", "new_task")
        assertEquals(AdBrowserActivityOutApp::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun anInstalledAppIsWokenWithItsDeepLink() {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.game" })

        // The url's query names the package, and its a parameter holds the encoded deep link. With
        // the package installed, the app is opened at that link.
        click(LinkAd::class, "https://ad.test/dl?type=1&package=com.game&a=game%3A%2F%2Fopen&campaignId=c1", "ssp-wake")

        assertEquals("game://open", shadowOf(app).nextStartedActivity.dataString)
        val saved = getKueSharedPreferences(app)
        // Each key is the package name, a bar and the field name.
        assertEquals("ssp-wake", saved.getString("com.game|ACTIVITY_APK_FROM_SSPNAME", null))
        assertEquals(9, saved.getInt("com.game|ACTIVITY_APK_FROM_STRATEGYID", 0))
        assertEquals("c1", saved.getString("com.game|ACTIVITY_APK_CAMPAIGN_ID", null))
        // No download is requested for an installed app.
        assertEquals(0, shadowOf(downloadManager).requestCount)
    }

    @Test
    fun aMissingAppIsDownloadedAndInstalled() {
        for ((clazz, ssp) in listOf(LinkAd::class to "ssp-link", ZKRewardVideoActivity::class to "ssp-zk")) {
            // The package name differs in each pass, so each pass starts its own download.
            val url = "http://127.0.0.1/app.apk?type=1&package=com.$ssp&campaignId=c2"
            click(clazz, url, ssp)
            assertEquals(url, latestDownload().uri.toString())
            finishLatestDownload(DownloadManager.STATUS_SUCCESSFUL)

            val installer = shadowOf(app).nextStartedActivity
            assertEquals(DownloadApkUtils.APK_MIME_TYPE, installer.type)
            // The saved from value is the click's splash argument.
            assertEquals("splash", getKueSharedPreferences(app).getString("com.$ssp|DOWNLOAD_APK_FROM", null))
            assertEquals("c2", getKueSharedPreferences(app).getString("com.$ssp|DOWNLOAD_APK_CAMPAIGN_ID", null))
            for (event in listOf("download_start", "download_finish", "install_start")) {
                TestLibrary.awaitReports(1) { it["event"] == event && it["sspName"] == ssp }
            }
        }
        TestLibrary.awaitReports(1) { it["event"] == "zhike_video" && it["action"] == "apk_install_start" && it["sspName"] == "ssp-zk" }
        // Only the ZKRewardVideoActivity click sends zhike_video events.
        assertEquals(0, TestLibrary.server.reports.count { it["event"] == "zhike_video" && it["sspName"] == "ssp-link" })
    }

    @Test
    fun aFailedDownloadRetriesThenFails() {
        click(LinkAd::class, "http://127.0.0.1/app.apk?type=1&package=com.broken", "ssp-fail")
        // Four failures: three retries, each with a new request id, then the final failure.
        val ids = (1..4).map { latestDownload().id.also { finishLatestDownload(DownloadManager.STATUS_FAILED) } }

        assertEquals(4, ids.distinct().size)
        val retries = TestLibrary.awaitReports(3) { it["event"] == "download_retry_fail" && it["sspName"] == "ssp-fail" }
        assertEquals(listOf("1", "2", "3"), retries.map { it["retryCount"] }.sortedBy { it }) // reports are sent concurrently
        TestLibrary.awaitReports(1) { it["event"] == "download_fail" && it["sspName"] == "ssp-fail" }
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun aSecondClickWhileDownloadingOnlyToasts() {
        val url = "http://127.0.0.1/app.apk?type=1&package=com.slow"
        click(LinkAd::class, url, "ssp-twice")
        // Clears any toast from the first click, so the check below sees only the second click's
        // toast.
        ShadowToast.reset()

        click(LinkAd::class, url, "ssp-twice")

        // A second click for the same url while the first is still downloading enqueues nothing.
        assertEquals(1, shadowOf(downloadManager).requestCount)
        assertEquals("已开始下载", ShadowToast.getTextOfLatestToast())
        finishLatestDownload(DownloadManager.STATUS_SUCCESSFUL) // leaves no download to later tests
    }
}
