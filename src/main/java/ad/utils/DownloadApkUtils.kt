/*
 * Downloads one APK through the system DownloadManager and opens the installer once it succeeds.
 * start enqueues the request and registers this object with DownloadHelper, whose
 * download-complete broadcast calls onDownloadComplete. That method looks up only this object's
 * download id, then installs, retries with a new request or gives up. The optional callback hears
 * each step.
 */
package ad.utils

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 通过系统 DownloadManager 下载APK，完成后拉起安装
 */
class DownloadApkUtils private constructor(private val context: Context, private val url: String) {
    companion object {
        /** 下载失败后的最大重试次数 */
        const val MAX_RETRY_COUNT = 3

        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
    }

    var callback: DownloadApkCallback? = null

    private val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

    /**
     * Stays -1 until the first enqueue, and each retry replaces it with the new request's id.
     */
    private var downloadId = -1L

    private var retryCount = 0

    fun start() {
        // The id is set before this object is registered, so a broadcast that reaches it finds the
        // id already in place.
        enqueue()
        DownloadHelper.addApkUtils(this)
        callback?.onDownloadStart()
    }

    private fun enqueue() {
        val request = DownloadManager.Request(Uri.parse(url))
            .setMimeType(APK_MIME_TYPE)
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        downloadId = downloadManager.enqueue(request)
    }

    /**
     * 收到下载完成广播时检查本任务的状态
     */
    fun onDownloadComplete() {
        downloadManager.query(DownloadManager.Query().setFilterById(downloadId))?.use { cursor ->
            if (!cursor.moveToFirst()) return
            // Any status other than success or failure leaves everything as it is.
            when (cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))) {
                DownloadManager.STATUS_SUCCESSFUL -> {
                    // Unregistered before the callbacks run, so later broadcasts no longer query
                    // this download.
                    DownloadHelper.removeApkUtils(this)
                    callback?.onDownloadFinish()
                    callback?.onInstallStart()
                    install()
                }
                DownloadManager.STATUS_FAILED -> {
                    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
                    val message = "download failed, reason $reason"
                    // With MAX_RETRY_COUNT 3, the first three failures retry with retryCount 1, 2
                    // and 3, and the fourth failure ends the download.
                    if (retryCount < MAX_RETRY_COUNT) {
                        retryCount++
                        callback?.onRetryFail(reason, retryCount, message)
                        // The failed entry is removed before a new request is enqueued, and this
                        // object stays registered for the new id.
                        downloadManager.remove(downloadId)
                        enqueue()
                    } else {
                        DownloadHelper.removeApkUtils(this)
                        callback?.onDownloadFail(reason, message)
                    }
                }
            }
        }
    }

    /**
     * 拉起系统安装界面
     */
    private fun install() {
        val intent = Intent(Intent.ACTION_VIEW)
            .setDataAndType(downloadManager.getUriForDownloadedFile(downloadId), APK_MIME_TYPE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        context.startActivity(intent)
    }

    class DownloadApkUtilsBuilder {
        private var context: Context? = null
        private var url = ""

        fun setContext(context: Context) = apply { this.context = context }

        fun setUrl(url: String) = apply { this.url = url }

        /**
         * setContext must be called first, or the !! throws.
         */
        fun build() = DownloadApkUtils(context!!, url)
    }
}
