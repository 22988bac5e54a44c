/*
 * Routes an ad click URL either to an in-app browser or to an APK download flow, and reports each
 * download and install stage according to the ad screen type. handleAdClick reads the URL's query:
 * type=1 means download, and any other value opens the browser through openBrowser. A download
 * first asks DownloadAPKReceiver.checkAndDownload about the target package. Its failure callback
 * builds a DownloadApkUtils whose callback reports start, retry failure, finish, failure and
 * install start to AdConfigManager, while its start callback saves attribution data and wakes the
 * app. The isDownloading flag is shared by all clicks handled by one instance and blocks another
 * download until finish, failure, install start or clearDownloading resets it.
 */
package ad.utils

import ad.browser.AdBrowserActivity
import ad.browser.AdBrowserActivityOutApp
import ad.repository.AdConfigManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.android.sdk.lib.common.Kue
import java.net.URLDecoder
import kotlin.reflect.KClass

/**
 * Holds one download guard per instance, so clicks that must block each other have to go through
 * the same instance.
 */
class DownloadEntrance {
    /**
     * These values are compared with clazz.simpleName in every callback's when, so each one must
     * equal the simple name of the ad screen class exactly; a class matching none of them gets no
     * stage reports at all.
     */
    val zkRewardVideoType = "ZKRewardVideoActivity" //直客激励视频
    val linkAdType = "LinkAd"                       //联投全屏
    val linkIconAdType = "LinkIconAd"               //联投图标
    val dspRewardVideoType = "DspRewardVideoActivity" //DSP激励视频
    val dspSdkAdType = "DspSdkAd"                     //DSP全屏、图标

    /**
     * True from onDownloadStart until the download finishes, fails or reaches install; while true,
     * another type=1 click only shows the started toast and returns.
     */
    private var isDownloading = false

    /**
     * Resets the guard outside the download callbacks, so the next type=1 click starts a new
     * download.
     */
    fun clearDownloading(){
        isDownloading = false
    }

    fun openBrowser(context: Context?, urlString: String?, tag: String? = null) {
        // The tag "new_task" selects AdBrowserActivityOutApp; any other tag, including null,
        // selects AdBrowserActivity.
        val intent = Intent(context, if (tag == "new_task") AdBrowserActivityOutApp::class.java else AdBrowserActivity::class.java)
        intent.putExtra("url", urlString)
        // A null context also enters this branch, because null is not an Activity; the safe call
        // below then skips startActivity.
        if (context !is Activity) {
            //非Activity上下文需要加NEW_TASK标志
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context?.startActivity(intent)
    }

    /**
     * downloadFrom, sspName and strategyId are passed unchanged to every report and stored under
     * the package name, while clazz only decides which reports run. A URL that is not hierarchical
     * opens in the browser only for the link and DSP SDK types and is otherwise ignored.
     */
    fun handleAdClick(
        context: Context,
        clazz: KClass<*>,
        url: String,
        downloadFrom: String,
        sspName: String,
        strategyId: Int,
        tag: String? = null){
        val uri = Uri.parse(url)
        if (uri != null && uri.isHierarchical){
            val type = uri.getQueryParameter("type")
            if (type == "1") {
                //下载
                if (isDownloading) {
                    Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                    return
                }
                val from = uri.getQueryParameter("from")
                var wake = ""
                try {
                    // If the a parameter is missing or cannot be decoded, the empty catch leaves
                    // wake empty, and that empty value is what checkAndDownload, the preferences
                    // and wakeApp receive.
                    wake = URLDecoder.decode(uri.getQueryParameter("a"), "UTF-8") ?: ""
                } catch (e: Exception) {
                }
                // Without a package parameter the fallback name is used, so every such click
                // writes to the same preference keys below.
                val packageName = uri.getQueryParameter("package") ?: "com.example.app"
                val campaignId = uri.getQueryParameter("campaignId") ?: ""
                //先检查唤醒
                DownloadAPKReceiver.checkAndDownload(
                    context,
                    wake,
                    packageName,
                    failureCallback = {
                        //开始下载
                        val downloadApkUtils = DownloadApkUtils.DownloadApkUtilsBuilder()
                            .setContext(context)
                            .setUrl(url)
                            .build()
                        downloadApkUtils.callback = object: DownloadApkCallback(){
                            // The guard is set only here, when the download actually begins, not
                            // when the click arrives. Both reward video types also send an
                            // apk_start_download event before the common start report.
                            override fun onDownloadStart() {
                                isDownloading = true
                                Toast.makeText(context, "已开始下载", Toast.LENGTH_LONG).show()
                                // Same dispatch in every callback: the two reward video types send
                                // a reportZhiKeVideo event plus the stage report, and the link and
                                // DSP SDK types send the stage report only.
                                when(clazz.simpleName){
                                    zkRewardVideoType -> {
                                        //直客激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_start_download")
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                    linkAdType , linkIconAdType -> {
                                        //联投全屏、联投图标
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                    dspRewardVideoType -> {
                                        //DSP激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_start_download")
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                    dspSdkAdType -> {
                                        //DSP全屏、图标
                                        AdConfigManager.reportDownloadStart(sspName, strategyId)
                                    }
                                }
                            }

                            // Called for each failed retry. retryCount goes to reportRetryFail and
                            // is also appended to the event name, so retryCount 2 gives
                            // apk_download_fail_2. The guard stays set, so new clicks are still
                            // blocked.
                            override fun onRetryFail(errorCode: Int, retryCount: Int, errorMessage: String) {
                                when(clazz.simpleName){
                                    zkRewardVideoType -> {
                                        //直客激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_download_fail_$retryCount")
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    linkAdType , linkIconAdType -> {
                                        //联投全屏、联投图标
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    dspRewardVideoType -> {
                                        //DSP激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_download_fail_$retryCount")
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                    dspSdkAdType -> {
                                        //DSP全屏、图标
                                        AdConfigManager.reportRetryFail(sspName, strategyId, errorCode, errorMessage, retryCount)
                                    }
                                }

                            }

                            // The guard is cleared only after the finish reports have been sent.
                            override fun onDownloadFinish() {
                                when(clazz.simpleName){
                                    zkRewardVideoType -> {
                                        //直客激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_finish_download")
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                    linkAdType , linkIconAdType -> {
                                        //联投全屏、联投图标
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                    dspRewardVideoType -> {
                                        //DSP激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_finish_download")
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                    dspSdkAdType -> {
                                        //DSP全屏、图标
                                        AdConfigManager.reportDownloadFinish(sspName, strategyId)
                                    }
                                }
                                // Finishing without reaching install still frees the guard for the
                                // next click.
                                isDownloading = false
                            }

                            // Clears the guard first so that the user can retry with another click
                            // after the failure toast.
                            override fun onDownloadFail(errorCode: Int,errorMessage: String) {
                                isDownloading = false
                                Toast.makeText(context, "下载失败", Toast.LENGTH_LONG).show()
                                when(clazz.simpleName){
                                    zkRewardVideoType -> {
                                        //直客激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_download_fail")
                                        AdConfigManager.reportDownloadFail(sspName, strategyId, errorCode, errorMessage)
                                    }
                                    linkAdType , linkIconAdType -> {
                                        //联投全屏、联投图标
                                        AdConfigManager.reportDownloadFail(sspName, strategyId, errorCode, errorMessage)
                                    }
                                    dspRewardVideoType -> {
                                        //DSP激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_download_fail")
                                        AdConfigManager.reportDownloadFail(sspName, strategyId, errorCode, errorMessage)
                                    }
                                    dspSdkAdType -> {
                                        //DSP全屏、图标
                                        AdConfigManager.reportDownloadFail(sspName, strategyId, errorCode, errorMessage)
                                    }
                                }
                            }

                            // Clears the guard because no download is in progress once install
                            // starts, then stores attribution keyed by package name before
                            // reporting.
                            override fun onInstallStart() {
                                isDownloading = false
                                AdLog.tag("DownloadEntrance").debug("simpleName=${clazz.simpleName} , downloadFrom=$downloadFrom , packageName=$packageName , campaignId=$campaignId , url=$url")
                                //开始安装时保存下载信息
                                getKueSharedPreferences(Kue.getContext()).edit().apply {
                                    putString("$packageName|DOWNLOAD_APK_FROM", downloadFrom)
                                    putString("$packageName|DOWNLOAD_APK_SSPNAME", sspName)
                                    putInt("$packageName|DOWNLOAD_APK_STRATEGYID", strategyId)
                                    putString("$packageName|DOWNLOAD_APK_PACKAGE", packageName)
                                    putString("$packageName|DOWNLOAD_APK_WAKE", wake)
                                    putString("$packageName|DOWNLOAD_APK_CAMPAIGN_ID", campaignId)
                                }.apply()

                                when(clazz.simpleName){
                                    zkRewardVideoType -> {
                                        //直客激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_install_start")
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                    linkAdType , linkIconAdType -> {
                                        //联投全屏、联投图标
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                    dspRewardVideoType -> {
                                        //DSP激励视频
                                        AdConfigManager.reportZhiKeVideo(downloadFrom,sspName, strategyId,"apk_install_start")
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                    dspSdkAdType -> {
                                        //DSP全屏、图标
                                        AdConfigManager.reportInstallStart(sspName, strategyId)
                                    }
                                }
                            }
                        }
                        downloadApkUtils.start()
                    },
                    startCallback = { callbackContext ->
                        //保存来源信息后唤醒应用
                        getKueSharedPreferences(Kue.getContext()).edit().apply {
                            // These are the same fields as on the install path but under
                            // ACTIVITY_APK_* keys, so for one package the data from a wake stays
                            // apart from the data from a download; they are written before wakeApp
                            // runs.
                            putString("$packageName|ACTIVITY_APK_FROM", downloadFrom)
                            putString("$packageName|ACTIVITY_APK_FROM_SSPNAME", sspName)
                            putInt("$packageName|ACTIVITY_APK_FROM_STRATEGYID", strategyId)
                            putString("$packageName|ACTIVITY_APK_PACKAGE", packageName)
                            putString("$packageName|ACTIVITY_APK_WAKE", wake)
                            putString("$packageName|ACTIVITY_APK_CAMPAIGN_ID", campaignId)
                        }.apply()
                        DownloadAPKReceiver.wakeApp(wake, callbackContext, packageName, false)
                    }
                )

            }else{
                //不是下载，打开网页
                openBrowser(context, url, tag)
            }
        }else if (clazz.simpleName == linkAdType || clazz.simpleName == dspSdkAdType || clazz.simpleName == linkIconAdType ){
            //无法解析参数的链接，联投和DSP全屏、图标用浏览器打开
            openBrowser(context, url, tag)
        }
    }



}
